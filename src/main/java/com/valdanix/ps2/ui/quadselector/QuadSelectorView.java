/*
 * Shows an image file inside a React Native view, draws an editable four-corner frame over it, and
 * reports the corners to JavaScript in image-pixel coordinates. setImagePath and setShowFrame lead
 * to buildWarpedBitmap once the view has a size; it decodes the file, fits it inside a margin,
 * renders a black-bordered copy and resets the corners around the fitted image. setFrame waits in
 * the background until that first build has set originPoint, then loads the JSON corners on the UI
 * thread and maps them into view coordinates. Touch events drag the nearest corner with a
 * magnifier, and getFrame maps corners back and sends them as a QuadSelectedEvent.
 */
package com.valdanix.ps2.ui.quadselector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuadSelectorView extends View {

    /**
     * Magnifier square in the top left corner of the view; sized and placed in buildWarpedBitmap.
     */
    private final RectF topLeftRect = new RectF();

    /**
     * Magnifier square in the top right corner, used when the top left one would cover the dragged
     * corner.
     */
    private final RectF topRightRect = new RectF();

    /**
     * Taken from the UIManagerModule in the constructor; getFrame sends every frame report through
     * it.
     */
    private final EventDispatcher eventDispatcher;

    /**
     * Rect representing the full bounds of the image being displayed (in pixel coordinates)
     */
    private final Rect bitmapBounds = new Rect();
    /**
     * Rect in which to draw the image (in screen coordinates)
     */
    private final RectF drawBounds = new RectF();

    /**
     * Top left point in the original frame preserving aspect ratio. setFrame's background task
     * waits for it.
     */
    private volatile PointF originPoint = null;
    /**
     * Top left point in rotated(90, 180, 270) matrix preserving aspect ratio
     */
    private PointF rotatedOriginPoint = null;
    /**
     * Frame corners in view coordinates, in drawing order; applyTransform and
     * inverseTransformPoints read indexes 0 to 3, so they need at least four entries.
     */
    private final List<PointF> quadPoints = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private final Paint shadowPaint = new Paint();

    /**
     * Points at an element of quadPoints rather than a copy, so moving it moves that corner.
     */
    private PointF selectedPoint = null;
    private Bitmap sourceBitmap;
    private Bitmap warpedBitmap;
    /**
     * Finger position at ACTION_DOWN; dragSelectedPoint measures the drag from here.
     */
    private PointF touchDownPoint = new PointF(); // where the drag started
    /**
     * Copy of the selected corner taken at touch down, so each move is applied to the start
     * position and not accumulated.
     */
    private PointF selectedOriginalPoint = new PointF();

    /**
     * Scale from bitmap pixels to view coordinates
     */
    private float scale;

    /**
     * Set when the corners were rebuilt or dragged and cleared by loadFrame; getFrame uses it to
     * choose between frameJson and freshly computed points.
     */
    private boolean frameChanged = false;

    /**
     * Gap around the fitted image: a tenth of the view width while the frame is shown, 3 px
     * otherwise.
     */
    private int margin;

    private boolean showFrame = false;

    /**
     * Last frame string received from JavaScript; getFrame returns it unchanged until the corners
     * change.
     */
    private String frameJson;

    private String imagePath;

    /**
     * Degrees used by the transforms; buildWarpedBitmap resets it to 0.
     */
    private int rotation = 0;

    /**
     * Needs a ReactContext because the event dispatcher comes from its UIManagerModule.
     */
    public QuadSelectorView(final ReactContext context) {
        super(context);
        UIManagerModule module = context.getNativeModule(UIManagerModule.class);
        eventDispatcher = module.getEventDispatcher();
        // The shadow paint is wider (7 px) and translucent black and is drawn under the 4 px
        // yellow line so the frame stands out on any image.
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStrokeWidth(7);
        shadowPaint.setAlpha(50);
        shadowPaint.setAntiAlias(true);

        // Stroke style keeps circles and rectangles drawn with this paint hollow; the shadow paint
        // keeps the default fill style.
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

    }

    /**
     * @return distance between two points
     */
    private static double distance(float x1, float y1, float x2, float y2) {
        // Computed in double so squaring large view offsets does not lose float precision.
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * @return a point to move near user event
     */
    private PointF findNearestPoint(int x, int y) {
        // Only corners closer than 300 px count; with strict comparisons an equal distance keeps
        // the earlier corner.
        PointF bestPoint = null;
        double bestDist = Double.MAX_VALUE;

        for (PointF point : quadPoints) {
            double dist = distance(x, y, point.x, point.y);
            if (dist < 300 && dist < bestDist) {
                bestDist = dist;
                bestPoint = point;
            }
        }

        // Stores the pick as the drag target, or clears it when nothing is near, so a touch far
        // from all corners drags nothing.
        selectedPoint = bestPoint;
        if (selectedPoint != null) {
            selectedOriginalPoint.set(selectedPoint.x, selectedPoint.y);
        }
        return selectedPoint;
    }

    /**
     * Build and display the image now, or once the view has been laid out.
     */
    private void updateWhenLaidOut() {
        // A width of 0 means the view has not been laid out, and sizing would divide by zero-sized
        // bounds. The listener removes itself after the first layout.
        if (getWidth() == 0) {
            // The listener calls buildWarpedBitmap only once, after the first layout gives the
            // view a width.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                        View view,
                        int l,
                        int t,
                        int r,
                        int b,
                        int oldl,
                        int oldt,
                        int oldr,
                        int oldb
                ) {
                    view.removeOnLayoutChangeListener(this);
                    buildWarpedBitmap();
                }
            });
        } else {
            buildWarpedBitmap();
        }
    }

    /**
     * Draw magnifier for dragging with the finger on overlay
     */
    private void drawMagnifier(final Canvas canvas) {
        if (selectedPoint != null) {
            // The magnifier reuses warpedBitmap, which holds the image plus margins, so corners
            // dragged into the margin still show black border there.
            RectF squareRect = topLeftRect;
            // switch to top right if the top left rect would cover the selected point
            if (topLeftRect.contains(selectedPoint.x - 120, selectedPoint.y - 120)) {
                squareRect = topRightRect;
            }

            // The source region is 1/2.5 of the square, so the square shows it 2.5 times larger; a
            // 1000 px wide view gives a 250 px square and a 100 px region.
            float w = topLeftRect.width() / 2.5f;
            float h = topLeftRect.height() / 2.5f;

            // Converts view offsets to warped-bitmap pixels; with a 5000 px bitmap drawn 1000 px
            // wide the factor is 5, so a corner at view (100, 500) with drawBounds top 400 maps to
            // bitmap (500, 500).
            float zoomFactor = 1f * bitmapBounds.width() / drawBounds.width();
            float centerX = (selectedPoint.x - drawBounds.left) * zoomFactor;
            float centerY = (selectedPoint.y - drawBounds.top) * zoomFactor;

            // create a rect around the selected point
            Rect zoomRegion = new Rect(
                    (int) (centerX - w / 2),
                    (int) (centerY - h / 2),
                    (int) (centerX + w / 2),
                    (int) (centerY + h / 2)
            );
            // Cross hairs are drawn after the image, first with the shadow paint and then the line
            // paint, so each arm gets the same dark outline as the frame.
            canvas.drawBitmap(warpedBitmap, zoomRegion, squareRect, linePaint);
            canvas.drawRect(squareRect, shadowPaint);
            canvas.drawRect(squareRect, linePaint);

            canvas.drawLine(
                    squareRect.centerX() - 30,
                    squareRect.centerY(),
                    squareRect.centerX() + 30,
                    squareRect.centerY(),
                    shadowPaint
            );
            canvas.drawLine(
                    squareRect.centerX() - 30,
                    squareRect.centerY(),
                    squareRect.centerX() + 30,
                    squareRect.centerY(),
                    linePaint
            );
            canvas.drawLine(
                    squareRect.centerX(),
                    squareRect.centerY() - 30,
                    squareRect.centerX(),
                    squareRect.centerY() + 30,
                    shadowPaint
            );
            canvas.drawLine(
                    squareRect.centerX(),
                    squareRect.centerY() - 30,
                    squareRect.centerX(),
                    squareRect.centerY() + 30,
                    linePaint
            );
        }
    }

    /**
     * Draw Quad connecting all points, with a circle of the given radius at each point
     */
    private void drawQuad(final Canvas canvas, final Paint paint, float radius) {
        // Draws an edge from each corner to the next, then one from the last back to the first to
        // close the shape, and a circle at each corner.
        if (!quadPoints.isEmpty()) {
            PointF firstPoint = quadPoints.get(0);
            PointF lastPoint = quadPoints.get(quadPoints.size() - 1);
            canvas.drawCircle(firstPoint.x, firstPoint.y, radius, paint);

            for (int i = 1; i < quadPoints.size(); i++) {
                PointF prevPoint = quadPoints.get(i - 1);
                PointF currentPoint = quadPoints.get(i);
                canvas.drawLine(prevPoint.x, prevPoint.y, currentPoint.x, currentPoint.y, paint);
                canvas.drawCircle(currentPoint.x, currentPoint.y, radius, paint);
            }

            canvas.drawLine(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y, paint);
        }

    }

    /**
     * Draws the caller's corners; they are in source-image pixels and are mapped into view
     * coordinates here.
     */
    private void loadFrame(final String frame) {
        // Runs first because it may rebuild the bitmap with the frame margin, which clears
        // quadPoints and resets scale and the origin before the loaded corners are added and
        // transformed.
        this.setShowFrame(true);
        this.frameJson = frame;
        // Cleared after any rebuild so getFrame reports the caller's string as given instead of
        // recomputing it.
        frameChanged = false;
        if (frame != null && !frame.isEmpty()) {
            try {
                JSONArray points = new JSONArray(frame);
                // A frame of fewer than four points is ignored like an unparsable one.
                if (points.length() < 4) throw new JSONException("a frame needs four points");
                quadPoints.clear();
                for (int index = 0; index < points.length(); index++) {
                    JSONObject jsonPoint = points.getJSONObject(index);
                    // optDouble returns NaN for a missing or non-numeric coordinate rather than
                    // throwing.
                    double x = jsonPoint.optDouble("x");
                    double y = jsonPoint.optDouble("y");
                    quadPoints.add(new PointF((float) x, (float) y));
                }
                // Converts the loaded image-pixel corners into view coordinates with the current
                // scale and origin.
                applyTransform();
                invalidate();
            } catch (JSONException ignored) {
            }
        }
        // init send to react the first frame info
        this.getFrame();
    }

    /**
     * Load and create bitmap and display it
     */
    private void buildWarpedBitmap() {
        // The previous decode is freed before a new one is made so two full-size images are not
        // held at once.
        if (this.sourceBitmap != null) {
            this.sourceBitmap.recycle();
            this.sourceBitmap = null;
        }

        this.sourceBitmap = BitmapFactory.decodeFile(this.imagePath);
        // A file that can't be decoded leaves the view as it was.
        if (this.sourceBitmap == null) return;
        this.rotation = 0;

        // Both sizes must be nonzero here; updateWhenLaidOut defers this call until layout when
        // the width is 0.
        int width = getWidth();
        int height = getHeight();
        this.margin = this.showFrame ? (width / 10) : 3;
        float maxWidth = width - (margin * 2);
        float maxHeight = height - (margin * 2);

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            int sourceW = this.sourceBitmap.getWidth();
            int sourceH = this.sourceBitmap.getHeight();
            this.sourceBitmap =
                    Bitmap.createBitmap(this.sourceBitmap, 0, 0, sourceW, sourceH, matrix, true);
        }

        // Example used below: a 4000 x 3000 image in a 1000 x 1600 view with the frame shown gives
        // margin 100 and a 800 x 1400 box.
        float originBitmapWidth = this.sourceBitmap.getWidth();
        float originBitmapHeight = this.sourceBitmap.getHeight();

        float bitmapWidth = originBitmapWidth;
        float bitmapHeight = originBitmapHeight;

        // Comparing aspect ratios picks the limiting side: 1.33 is above 0.57, so the width fills
        // 800 px and the height becomes 600 px.
        float bitmapRatio = bitmapWidth / bitmapHeight;
        float maxRatio = maxWidth / maxHeight;

        // making bitmaps 100% fit into the bounding rect of this view
        if (bitmapRatio > maxRatio) {
            bitmapHeight = maxWidth / bitmapRatio;
            bitmapWidth = maxWidth;
        } else {
            bitmapWidth = maxHeight * bitmapRatio;
            bitmapHeight = maxHeight;
        }
        // Setting originPoint also releases the wait in setFrame; with the example it is (100,
        // 500).
        this.originPoint = new PointF();
        this.rotatedOriginPoint = new PointF();
        float originBitmapX = (width - bitmapWidth) / 2;
        float originBitmapY = (height - bitmapHeight) / 2;
        this.originPoint.set(originBitmapX, originBitmapY);

        if (rotation != 0) {
            switch (rotation) {
            case 90:
                originBitmapX = (width + bitmapWidth) / 2;
                originBitmapY = (height - bitmapHeight) / 2;
                break;
            case 180:
                originBitmapX = (width + bitmapWidth) / 2;
                originBitmapY = (height + bitmapHeight) / 2;
                break;
            case 270:
                originBitmapX = (width - bitmapWidth) / 2;
                originBitmapY = (height + bitmapHeight) / 2;
                break;
            default:
                break;
            }
        }
        // Used by applyTransform and inverseTransformPoints as the view position of image pixel
        // (0, 0); with rotation 0 it equals originPoint.
        this.rotatedOriginPoint.set(originBitmapX, originBitmapY);

        // View pixels per image pixel: 800 / 4000 = 0.2 in the example.
        this.scale = bitmapWidth / originBitmapWidth;

        // Account for edge margin
        float warpedWidth = (margin * 2 + bitmapWidth) / this.scale;
        // The warped bitmap is at source resolution plus the margin in source pixels: (200 + 800)
        // / 0.2 = 5000 by (200 + 600) / 0.2 = 4000.
        float warpedHeight = (margin * 2 + bitmapHeight) / this.scale;

        //recycle previous bitmap
        if (warpedBitmap != null) {
            warpedBitmap.recycle();
            warpedBitmap = null;
        }

        // RGB_565 uses two bytes per pixel, half of ARGB_8888, which matters at source resolution;
        // the frame needs no alpha.
        warpedBitmap =
                Bitmap.createBitmap((int) (warpedWidth), (int) (warpedHeight), Bitmap.Config.RGB_565);

        // Leaves a margin of margin / scale pixels on each side: 500 to 4500 by 500 to 3500 in the
        // example.
        RectF warpedRect = new RectF(
                margin / this.scale,
                margin / this.scale,
                (int) (warpedWidth - (margin / this.scale)),
                (int) (warpedHeight - (margin / this.scale))
        );

        // create image
        Canvas canvas = new Canvas(warpedBitmap);
        // Fills the margins black, matching the view background drawn in onDraw.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(
                this.sourceBitmap,
                new Rect(0, 0, (int) originBitmapWidth, (int) originBitmapHeight),
                warpedRect,
                linePaint
        );
        // Only warpedBitmap is kept; the source decode is freed once copied into it.
        this.sourceBitmap.recycle();
        this.sourceBitmap = null;

        this.bitmapBounds.set(0, 0, (int) (warpedWidth), (int) (warpedHeight));
        // Centers the warped bitmap. Its drawn size is the image plus both margins, so in the
        // example drawX is 0.
        float drawX = (width - (warpedWidth * this.scale)) / 2;
        // In the example the drawn height is 800, so drawY is (1600 - 800) / 2 = 400.
        float drawY = (height - (warpedHeight * this.scale)) / 2;
        this.drawBounds.set(
                drawX,
                drawY,
                (width + (warpedWidth * this.scale)) / 2,
                (height + (warpedHeight * this.scale)) / 2
        );

        // magnifier rects
        int rectSize = width / 4;
        // Half the shadow stroke keeps the magnifier outline fully inside the view edge.
        float strokeWidth = shadowPaint.getStrokeWidth() / 2;
        this.topLeftRect.set(strokeWidth, strokeWidth, rectSize + strokeWidth, rectSize + strokeWidth);
        this.topRightRect.set(
                width - rectSize - strokeWidth,
                strokeWidth,
                width - strokeWidth,
                rectSize + strokeWidth
        );

        // default quad around the fitted image, replacing the previous corners
        float left = (width - bitmapWidth) / 2;
        // Corners of the fitted image only, without the margin: (100, 500) to (900, 1100) in the
        // example.
        float right = width - left;
        float top = (height - bitmapHeight) / 2;
        float bottom = height - top;
        quadPoints.clear();
        quadPoints.add(new PointF(left, top));
        quadPoints.add(new PointF(right, top));
        quadPoints.add(new PointF(right, bottom));
        quadPoints.add(new PointF(left, bottom));
        // mark the frame as changed so getFrame reports the new points
        this.frameChanged = true;
        invalidate();
    }

    /**
     * Set a point for finger dragging on the view
     */
    private void dragSelectedPoint(int x, int y) {
        // Marks the corners as moved so the next getFrame computes them instead of returning
        // frameJson.
        this.frameChanged = true;
        // The corner moves at 1/2.5 of the finger's speed for finer placement: a 100 px drag moves
        // it 40 px.
        double offsetX = (x - touchDownPoint.x) / 2.5f;
        double offsetY = (y - touchDownPoint.y) / 2.5f;

        selectedPoint.set(
                (float) (offsetX + selectedOriginalPoint.x),
                (float) (offsetY + selectedOriginalPoint.y)
        );
        invalidate();
    }

    /**
     * Maps the frame points from image coordinates to view coordinates
     * based on the image rotation and scale
     */
    private void applyTransform() {
        // Rotates, scales into view pixels, then shifts to the image origin; with scale 0.2 and
        // origin (100, 500), image pixel (4000, 3000) lands on view (900, 1100).
        Matrix matrix = new Matrix();
        matrix.postRotate(this.rotation);
        matrix.postScale(this.scale, this.scale);
        matrix.postTranslate(this.rotatedOriginPoint.x, this.rotatedOriginPoint.y);

        float[] pts = {
                this.quadPoints.get(0).x,
                this.quadPoints.get(0).y,
                this.quadPoints.get(1).x,
                this.quadPoints.get(1).y,
                this.quadPoints.get(2).x,
                this.quadPoints.get(2).y,
                this.quadPoints.get(3).x,
                this.quadPoints.get(3).y
        };
        // Maps in place and writes back into the existing PointF objects, so any selectedPoint
        // reference stays valid.
        matrix.mapPoints(pts);
        this.quadPoints.get(0).set(pts[0], pts[1]);
        this.quadPoints.get(1).set(pts[2], pts[3]);
        this.quadPoints.get(2).set(pts[4], pts[5]);
        this.quadPoints.get(3).set(pts[6], pts[7]);
    }

    /**
     * Undoes applyTransform with the inverse steps in reverse order and returns new points,
     * leaving quadPoints in view coordinates.
     */
    private List<PointF> inverseTransformPoints() {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-this.rotatedOriginPoint.x, -this.rotatedOriginPoint.y);
        matrix.postScale(1.0f / this.scale, 1.0f / this.scale);
        matrix.postRotate(-this.rotation);

        float[] pts = {
                this.quadPoints.get(0).x,
                this.quadPoints.get(0).y,
                this.quadPoints.get(1).x,
                this.quadPoints.get(1).y,
                this.quadPoints.get(2).x,
                this.quadPoints.get(2).y,
                this.quadPoints.get(3).x,
                this.quadPoints.get(3).y
        };
        float[] dst = new float[pts.length];
        // Writes into a separate array because pts is still the input here.
        matrix.mapPoints(dst, pts);

        List<PointF> points = new ArrayList<>();
        points.add(new PointF(dst[0], dst[1]));
        points.add(new PointF(dst[2], dst[3]));
        points.add(new PointF(dst[4], dst[5]));
        points.add(new PointF(dst[6], dst[7]));

        return points;
    }

    /**
     * Send quad coordinate to react native
     */
    public String getFrame() {
        // Returns the stored string while the corners are unchanged; when none exists or they
        // moved, it builds a JSON array of {x, y} objects in image pixels.
        String json = this.frameJson;
        if (json == null || frameChanged) {
            JSONArray points = new JSONArray();
            try {
                for (PointF point : inverseTransformPoints()) {
                    JSONObject pointMap = new JSONObject();
                    pointMap.put("x", point.x);
                    pointMap.put("y", point.y);
                    points.put(pointMap);
                }
            } catch (JSONException e) {
            }

            json = points.toString();
        }
        // Every call also dispatches the result as an event, including the one loadFrame makes
        // after loading.
        eventDispatcher.dispatchEvent(new QuadSelectedEvent(getId(), json));
        return json;
    }

    /**
     * OnDraw for loading image and creating overlay
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The black fill sits under the bitmap and shows at the sides when the fitted image does
        // not fill the view.
        super.onDraw(canvas);
        // background
        canvas.drawColor(Color.BLACK);
        if (this.warpedBitmap != null) {
            // draw the bitmap
            canvas.drawBitmap(this.warpedBitmap, bitmapBounds, drawBounds, linePaint);
            // Frame and magnifier are drawn only after the bitmap, so they stay on top; with the
            // frame hidden just the image shows.
            if (showFrame) {
                // draw quad boundary shadow
                drawQuad(canvas, shadowPaint, 60);
                // draw quad boundary
                drawQuad(canvas, linePaint, 45);
                // draw magnifier
                drawMagnifier(canvas);
            }
        }
    }

    /**
     * Finger action interaction with the overlay
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps this view receiving the move and up events of the
        // gesture.
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // touchDownPoint is set only when a corner is picked, so moves without a pick do
            // nothing.
            if (findNearestPoint(x, y) != null) {
                touchDownPoint.set(x, y);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (selectedPoint != null) {
                dragSelectedPoint(x, y);
            }
            break;
        case MotionEvent.ACTION_UP:
            // Lifting the finger hides the magnifier and reports the corners, even when no corner
            // was dragged.
            selectedPoint = null;
            invalidate();
            getFrame();
            break;
        }
        return true;
    }

    // methods set by react native JS
    public void setFrame(final String frame) {
        // The wait runs on the thread pool, so it holds up none of the app's serial AsyncTasks.
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                // waiting until origin points are set
                while (originPoint == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException error) {
                        // An interrupt is logged and ends the wait.
                        Log.e("quadselector", "setFrame doInBackground: ", error);
                        return null;
                    }
                }

                // View state may only change on the UI thread, so loading is handed to the view's
                // message queue.
                QuadSelectorView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        loadFrame(frame);
                    }
                });

                return null;
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setImagePath(final String path) {
        // A missing file is logged and ignored, keeping any image already shown.
        if (path == null || !new File(path).exists()) {
            Log.e("quadselector", "setImagePath: file not exists " + path);
            return;
        }
        this.imagePath = path;
        updateWhenLaidOut();
    }

    public void setShowFrame(boolean shouldShow) {
        this.showFrame = shouldShow;
        // The margin depends on showFrame, so the bitmap is rebuilt when an image is set; this
        // also resets the corners to the image edges.
        if (this.imagePath != null) {
            updateWhenLaidOut();
        }
    }
}
