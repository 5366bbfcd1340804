/*
 * Screen where the user adjusts the crop frame of a page image and transforms it. The first
 * orientation event sets the viewer's rotation and, once laid out, loads the page in the
 * background: a new image creates a page, otherwise an existing page is read, and then a frame is
 * detected. The rotate, detect and transform buttons each show the shared spinner and run PSDb
 * work on a background thread. View updates are posted to the UI thread, where the spinner is
 * hidden. Transform opens EmphasisActivity; an OK result is passed back to the caller, and any
 * other result undoes the transform.
 */
package com.valdanix.ps2;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valdanix.ps2.ui.ImageFrameViewer;

public class TransformActivity extends AppCompatActivity
    implements OrientationListener.OrientationCallback {

  private ImageFrameViewer imageFrameViewer;
  private OrientationListener orientationSensor;
  /**
   * Read from the intent in loadPage and forwarded to EmphasisActivity.
   */
  private boolean needNext = false;
  /**
   * Makes onOrientationChanged act only once per created activity.
   */
  private boolean firstRotation = true;
  private boolean pendingFlag = false;

  /**
   * Runs loadPage off the UI thread; the spinner shown here is hidden by showPage.
   */
  private void loadPageAsync() {
    ProgressHudHelper.showHud(this);
    new AsyncTask<Void, String, Void>() {
      @Override
      protected Void doInBackground(final Void... params) {
        loadPage();
        return null;
      }
    }.execute((Void) null);
  }

  /**
   * Called from background threads, so view changes are posted to the UI thread. Frame detection
   * here is the non-full kind. An invalid frame shows a toast, and the spinner is hidden either
   * way.
   */
  private void showPage(final String imagePath) {
    imageFrameViewer.setImagePath(imagePath, true);
    imageFrameViewer.loadImage();
    imageFrameViewer.post(new Runnable() {
      @Override
      public void run() {
        imageFrameViewer.invalidate();
      }
    });
    String frame = PSDb.getInstance().transformDetectFrame(false);
    final boolean validFrame = imageFrameViewer.setFrame(frame);
    Tracker.trackEventWithArgs(this, "transform_detectFrame_result", "validFrame", validFrame);
    imageFrameViewer.post(new Runnable() {
      @Override
      public void run() {
        if (!validFrame) {
          Toast.makeText(
                  TransformActivity.this,
                  R.string.transform_detect_frame_failed,
                  Toast.LENGTH_LONG)
              .show();
        }
        ProgressHudHelper.hideHud();
        imageFrameViewer.invalidate();
      }
    });
  }

  /**
   * full selects the database's full detection. The result is applied on the UI thread, and only
   * the non-full result is tracked with its validity.
   */
  private void detectFrame(final boolean full) {
    Tracker.trackEventWithArgs(this, "transform_detectFrame", "full", full);
    ProgressHudHelper.showHud(this);
    new AsyncTask<Void, String, Void>() {
      @Override
      protected Void doInBackground(final Void... params) {
        final String result = PSDb.getInstance().transformDetectFrame(full);
        imageFrameViewer.post(new Runnable() {
          @Override
          public void run() {
            ProgressHudHelper.hideHud();
            boolean validFrame = imageFrameViewer.setFrame(result);
            if (!full) {
              Tracker.trackEventWithArgs(
                  TransformActivity.this, "transform_detectFrame_result", "validFrame", validFrame);
            } else {
              Tracker.track(TransformActivity.this, "transform_detectFrame_full_result");
            }
            imageFrameViewer.invalidate();
          }
        });
        return null;
      }
    }.execute((Void) null);
  }

  private void loadPage() {
    Bundle extras = getIntent().getExtras();
    String imagePath = extras.getString("imagePath");
    // Ids arrive as int extras and widen to long; a missing extra reads as 0.
    long pageId = extras.getInt("pageId");
    long bookId = extras.getInt("bookId");
    long folderId = extras.getInt("folderId");
    String bookName = extras.getString("bookName");
    boolean byCamera = extras.getBoolean("byCamera");
    needNext = extras.getBoolean("needNext");
    // Clears book state from a previous page before preparing or loading.
    PSDb.getInstance().transformClearLastBook();
    String newImagePath;
    // a new image creates a page, otherwise an existing page is loaded
    if (imagePath != null && !imagePath.isEmpty()) {
      PSDb.getInstance().transformPrepareBook(bookId, folderId, bookName);
      newImagePath = PSDb.getInstance().transformCreatePage(imagePath, byCamera);
    } else {
      newImagePath = PSDb.getInstance().transformLoadPage(pageId);
    }
    showPage(newImagePath);
  }

  private void transformAsync() {
    ProgressHudHelper.showHud(this);
    new AsyncTask<Void, String, Void>() {
      @Override
      protected Void doInBackground(final Void... params) {
        transformFrame();
        return null;
      }
    }.execute((Void) null);
  }

  /**
   * The buttons pass -90 or 90. The rotated image goes through showPage, which also redetects the
   * frame and hides the spinner.
   */
  private void rotatePage(final int angle) {
    Tracker.trackEventWithArgs(this, "transform_rotate", "angle", angle);
    ProgressHudHelper.showHud(this);
    new AsyncTask<Void, String, Void>() {
      @Override
      protected Void doInBackground(final Void... params) {
        String imagePath = PSDb.getInstance().transformRotatePage(angle);
        showPage(imagePath);
        return null;
      }
    }.execute((Void) null);
  }

  /**
   * Reads the frame on the background thread and transforms the page with it. It then opens
   * EmphasisActivity with request code 4097 from the UI thread.
   */
  private void transformFrame() {
    String frame = imageFrameViewer.getFrame();
    final String imagePath = PSDb.getInstance().transformTransform(frame);
    imageFrameViewer.post(new Runnable() {
      @Override
      public void run() {
        ProgressHudHelper.hideHud();
        Intent intent = new Intent(TransformActivity.this, EmphasisActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("needNext", needNext);
        startActivityForResult(intent, 4097);
      }
    });
  }

  @Override
  public void onOrientationChanged(int newRotation) {
    // only the first orientation event sets up the viewer and loads the page
    if (firstRotation) {
      firstRotation = false;
      // A reading of 180 is treated as 0, so an upside-down start loads upright; 90 stays 90.
      final int rotation = newRotation == 180 ? 0 : newRotation;
      imageFrameViewer.setRotationDegree(rotation);
      // Loading waits until the viewer is laid out.
      imageFrameViewer.runWhenLaidOut(new Runnable() {
        @Override
        public void run() {
          loadPageAsync();
        }
      });
    }
  }

  @Override
  public void onDisplayRotationChanged(int displayRotation) {
    // Skips 180, and skips any rotation while a background task holds the spinner. Otherwise the
    // frame is converted out of display coordinates, the image is reloaded at the new angle, and
    // the frame is converted back.
    if (displayRotation != 180 && !ProgressHudHelper.isBusy()) {
      imageFrameViewer.toOriginalCoordinates();
      imageFrameViewer.setRotationDegree(displayRotation);
      imageFrameViewer.loadImage();
      imageFrameViewer.toDisplayCoordinates();
      imageFrameViewer.invalidate();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 4097) {
      if (resultCode == RESULT_OK) {
        // Passes EmphasisActivity's result data through unchanged, so the caller receives its
        // extras.
        setResult(RESULT_OK, data);
        finish();
      } else {
        // Cancel or back from EmphasisActivity reverts the last transform, so the frame can be
        // adjusted again.
        PSDb.getInstance().transformUndo();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Tracker.track(this, "TransformActivity");
    // Reset so each new instance loads its page on its first orientation event.
    firstRotation = true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_transform);
    orientationSensor = new OrientationListener();
    orientationSensor.start(this, this);
    imageFrameViewer = findViewById(R.id.imageFrameViewer);
    Button btnBack = findViewById(R.id.btnBack);
    btnBack.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });
    Button btnRotateLeft = findViewById(R.id.btnRotateLeft);
    btnRotateLeft.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            rotatePage(-90);
          }
        });
    Button btnRotateRight = findViewById(R.id.btnRotateRight);
    btnRotateRight.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            rotatePage(90);
          }
        });
    Button btnDetect = findViewById(R.id.btnDetect);
    btnDetect.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            detectFrame(false);
          }
        });
    Button btnDetectFull = findViewById(R.id.btnDetectFull);
    btnDetectFull.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            detectFrame(true);
          }
        });

    Button btnTransform = findViewById(R.id.do_transform);
    btnTransform.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            transformAsync();
          }
        });

    // One cached icon font is shared by every button.
    Typeface iconFont = FontCache.getIconFont(this);
    btnRotateLeft.setTypeface(iconFont);
    btnRotateRight.setTypeface(iconFont);
    btnDetect.setTypeface(iconFont);
    btnDetectFull.setTypeface(iconFont);
    btnBack.setTypeface(iconFont);
    btnTransform.setTypeface(iconFont);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Listening stops while paused and restarts in onResume.
    orientationSensor.stopListening();
    Tracker.onPause(TransformActivity.this);
  }

  @Override
  public void onResume() {
    super.onResume();
    orientationSensor.startListening();
    Tracker.onResume(TransformActivity.this);
  }
}
