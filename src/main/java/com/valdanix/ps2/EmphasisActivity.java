/*
 * Shows one page image and lets the user pick an emphasis filter for it from a strip of
 * thumbnails. onCreate reads imagePath and needNext from the intent and starts the orientation
 * sensor. A background task then asks PSDb for a preview JSON that maps each algorithm name to a
 * thumbnail file, and builds one tappable column per EmphasisAlgorithm on the UI thread. Tapping a
 * thumbnail runs switchEmphasis, which filters the image in native code off the main thread and
 * loads the returned path into the viewer. Save reads the page JSON back from PSDb and either
 * hands it to PageSaver or returns it as the activity result.
 */
package com.valdanix.ps2;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanix.ps2.ui.ImageFrameViewer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmphasisActivity extends AppCompatActivity implements OrientationListener.OrientationCallback {

    /**
     * Copied from the intent in onCreate, false when the extra is absent. It decides whether
     * doSave hands the page on or finishes with a result.
     */
    private boolean needNext = false;
    private ImageFrameViewer imageViewer;
    private LinearLayout thumbContainer;
    private String imagePath;
    /**
     * Page JSON from the last doSave; it stays null until then and is what finishWithResult puts
     * into the "result_page" extra.
     */
    private String resultPage;

    private OrientationListener orientationSensor;
    /**
     * One-shot latch. Only the first onOrientationChanged acts, and that call is the only place
     * the page at imagePath is loaded into the viewer.
     */
    private boolean canRotate = true;

    private void doSave() {
        Tracker.track(this, "doSave");
        // The page comes from native state and is stored in the field first, so both branches
        // below use the same value.
        resultPage = PSDb.getInstance().transformSavePage();
        // With needNext the parsed page goes to PageSaver and this method does not finish the
        // activity; if parsing fails the error is only logged and the screen stays open.
        if (needNext) {
            try {
                JSONObject page = new JSONObject(resultPage);
                PageSaver.save(this, page);
            }
            catch (JSONException exp) {
                Log.e("EmphasisActivity", "doSave: exception", exp);
            }
        }
        else {
            // Passes false explicitly, which shadows the field, so no "needNext" extra is added.
            finishWithResult(false);
        }
    }

    private void switchEmphasis(final String algo) {
        // The HUD is shown here on the calling thread and hidden only in the posted runnable, once
        // the filtered image has been loaded.
        ProgressHudHelper.showHud(this);
        Tracker.trackEventWithArgs(this, "switchEmphasis", "algo", algo);
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Native filtering runs on the AsyncTask's worker thread. The returned string is
                // used directly as the path of the filtered image.
                final String result = PSDb.getInstance().emphasis(algo);
                // The viewer is touched only through post, so loading and invalidating run on the
                // UI thread rather than the worker.
                imageViewer.post(new Runnable() {
                    @Override
                    public void run() {
                        imageViewer.setImagePath(result, false);
                        imageViewer.loadImage();
                        imageViewer.invalidate();
                        ProgressHudHelper.hideHud();
                    }
                });
                return null;
            }
        }.execute((Void)null);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (canRotate) {
            canRotate = false;
            // Upside-down is treated as upright: a reading of 180 becomes rotation 0, while 90 or
            // 270 pass through unchanged.
            if (orientation == 180) {
                orientation = 0;
            }
            imageViewer.setRotationDegree(orientation);
            // Loading waits until the viewer has been laid out, so the image is sized against real
            // view bounds.
            imageViewer.runWhenLaidOut(new Runnable() {
                @Override
                public void run() {
                    imageViewer.setImagePath(imagePath, false);
                    imageViewer.loadImage();
                    imageViewer.invalidate();
                }
            });
        }
    }

    public void finishWithResult(boolean needNext) {
        Intent intent = new Intent();
        intent.putExtra("result_page", resultPage);
        // The "needNext" extra is added only when needNext is true, so receivers must treat its
        // absence as false.
        if (needNext) {
            intent.putExtra("needNext", needNext);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDisplayRotationChanged(int degree) {
        // A display rotation of 180 is ignored here, matching onOrientationChanged, which never
        // applies 180.
        if (degree != 180) {
            // Skipped while ProgressHudHelper reports busy, so a rotation does not reload the
            // viewer in the middle of a HUD-covered operation.
            if (!ProgressHudHelper.isBusy()) {
                // The order matters: coordinates are taken back to the original frame under the
                // old rotation, and mapped to display space only after the new degree is set and
                // the image reloaded.
                imageViewer.toOriginalCoordinates();
                imageViewer.setRotationDegree(degree);
                imageViewer.loadImage();
                imageViewer.toDisplayCoordinates();
                imageViewer.invalidate();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tracker.track(this,"EmphasisActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emphasis);

        canRotate = true;
        orientationSensor = new OrientationListener();
        // The sensor is started here with this activity as callback; onPause and onResume then
        // only stop and restart listening.
        orientationSensor.start(this, this);

        imageViewer = findViewById(R.id.imageFrameViewer);
        thumbContainer = findViewById(R.id.thumbContainer);

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmphasisActivity.this.finish();
            }
        });

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        Typeface iconFont = FontCache.getIconFont(this);
        btnBack.setTypeface(iconFont);
        btnSave.setTypeface(iconFont);

        // getBoolean returns false when "needNext" is missing, so a caller that omits it gets the
        // finish-with-result path on save.
        Bundle args = getIntent().getExtras();
        imagePath = args.getString("imagePath");
        needNext = args.getBoolean("needNext");

        // The preview is computed off the main thread; the thumbnail views are built in a runnable
        // posted to thumbContainer, because views may only be created and attached on the UI
        // thread.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final String preview = PSDb.getInstance().emphasisPreview();
                thumbContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Label string resource for each algorithm, looked up per column
                            // below.
                            Map<EmphasisAlgorithm, Integer> nameMap = new HashMap<>();
                            nameMap.put(EmphasisAlgorithm.none, R.string.algo_none);
                            nameMap.put(EmphasisAlgorithm.sharpen, R.string.algo_sharpen);
                            nameMap.put(EmphasisAlgorithm.highlight, R.string.algo_highlight);
                            nameMap.put(EmphasisAlgorithm.gray, R.string.algo_gray);
                            nameMap.put(EmphasisAlgorithm.blackwhite, R.string.algo_blackwhite);

                            // The preview JSON is keyed by enum constant name, with a thumbnail
                            // file path as each value.
                            JSONObject algoMap = new JSONObject(preview);
                            for (final EmphasisAlgorithm algorithm : EmphasisAlgorithm.values()) {
                                // Width 0 with weight 1 splits the strip equally, so each of the
                                // five columns gets a fifth of the width.
                                LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                containerLayout.weight = 1;
                                containerLayout.gravity = Gravity.CENTER;

                                LinearLayoutCompat container = new LinearLayoutCompat(EmphasisActivity.this);
                                container.setOrientation(LinearLayoutCompat.VERTICAL);
                                container.setPadding(2,2,2,2);

                                // Weighted slot for the thumbnail, so it takes the height the
                                // label below it does not use.
                                LinearLayoutCompat.LayoutParams imageViewLayout = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT,2.0f);
                                String thumbPath = algoMap.optString(algorithm.name());
                                ImageView thumbImage = new ImageView(EmphasisActivity.this);
                                thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                thumbImage.setImageURI(Uri.fromFile(new File(thumbPath)));
                                thumbImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Passes the same constant name that keys the preview
                                        // JSON, so the tapped thumbnail and the full-size filter
                                        // match.
                                        switchEmphasis(algorithm.name());
                                    }
                                });
                                container.addView(thumbImage, imageViewLayout);

                                TextView label = new TextView(EmphasisActivity.this);
                                label.setText(nameMap.get(algorithm));
                                label.setGravity(Gravity.CENTER);
                                container.addView(label);

                                container.setLayoutParams(containerLayout);
                                thumbContainer.addView(container);
                            }
                        }
                        catch (JSONException exp) {
                            // If the preview is not valid JSON, nothing is added to the strip and
                            // the error is only printed.
                            exp.printStackTrace();
                        }
                    }
                });
                return null;
            }
        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationSensor.stopListening();
        Tracker.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationSensor.startListening();
        Tracker.onResume(this);
    }

    /**
     * Constant names are used as the preview JSON keys and as the algorithm argument of
     * PSDb.emphasis, so renaming one breaks both. Declaration order is the thumbnail order, left
     * to right.
     */
    public enum EmphasisAlgorithm {
        none, sharpen, highlight, gray, blackwhite
    }
}
