/*
 * Shows a photo scaled and centred inside a black margin and, when the view is editable, lets the
 * user drag the four corners of a frame while a magnifier shows the corner being moved. Callers
 * set the path and rotation, call loadImage once the view has a size (runWhenLaidOut helps here),
 * then pass setFrame JSON corners in original, unrotated image pixels. loadImage fills the scale
 * and translation that both mapping methods use, so it must come before any corner mapping. Touch
 * moves entries of points in view pixels, and getFrame maps them back to image-pixel JSON.
 */
package com.valdanix.ps2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageFrameViewer extends View {
    private final RectF topRightRect = new RectF();
    private final RectF topLeftRect = new RectF();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private PointF pos = null;
    /**
     * Where image pixel (0,0) lands in the view; it is null until loadImage runs, and setFrame
     * checks for that.
     */
    private PointF translation = null;
    private String imagePath;
    private String frameJson;
    private int padding;
    /**
     * Frame corners, normally in view pixels; toOriginalCoordinates switches them to image pixels
     * in place. Both mapping methods read exactly the first four entries.
     */
    private final List<PointF> points = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private final Paint strokePaint = new Paint();
    private Bitmap bitmap;
    /**
     * View pixels per pixel of the rotated image.
     */
    private float scale;
    /**
     * This is the same object as an entry in points, so moving it edits the frame directly.
     */
    private PointF selectedPoint = null;
    private PointF dragStart = new PointF();
    private PointF pointOrigin = new PointF();
    /**
     * When true, getFrame rebuilds the JSON from points instead of returning frameJson.
     */
    private boolean dirty = false;
    private boolean editable = false;
    /**
     * Set by setRotationDegree. loadImage places the image correctly only for 0, 90, 180 and 270.
     */
    private int rotation = 0;

    public ImageFrameViewer(Context context) {
        super(context);
        initPaints();
    }

    public ImageFrameViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ImageFrameViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private static double distance(float x1, float y1, float x2, float y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Picks the corner closest to the touch within 300 view pixels. It also records that corner's
     * start position, which moveSelectedPoint measures from; with no hit, the selection is
     * cleared.
     */
    private PointF findNearestPoint(int x, int y) {
        PointF selected = null;
        double minDistance = Double.MAX_VALUE;
        for (PointF p : points) {
            double dis = distance(x, y, p.x, p.y);
            if (dis < 300 && dis < minDistance) {
                minDistance = dis;
                selected = p;
            }
        }

        selectedPoint = selected;
        if (selectedPoint != null) {
            pointOrigin.set(selectedPoint.x, selectedPoint.y);
        }
        return selected;
    }

    /**
     * Maps image pixels to view pixels by rotating, then scaling, then translating. Example: with
     * rotation 0, scale 0.2 and translation (100, 450), the point (2000, 1500) maps to (500, 750).
     */
    private final List<PointF> toDisplayPoints(List<PointF> src) {
        Matrix m = new Matrix();
        m.postRotate(rotation);
        m.postScale(scale, scale);
        m.postTranslate(translation.x, translation.y);
        float[] srcPos = new float[]{
                src.get(0).x, src.get(0).y,
                src.get(1).x, src.get(1).y,
                src.get(2).x, src.get(2).y,
                src.get(3).x, src.get(3).y
        };
        float[] dstPos = new float[srcPos.length];
        m.mapPoints(dstPos, srcPos);
        List<PointF> dst = new ArrayList<>();
        dst.add(new PointF(dstPos[0], dstPos[1]));
        dst.add(new PointF(dstPos[2], dstPos[3]));
        dst.add(new PointF(dstPos[4], dstPos[5]));
        dst.add(new PointF(dstPos[6], dstPos[7]));
        return dst;
    }

    private JSONArray extractCorners(JSONObject jsonObject) {
        JSONArray corners = new JSONArray();
        corners.put(jsonObject.optJSONObject("leftTop"));
        corners.put(jsonObject.optJSONObject("rightTop"));
        corners.put(jsonObject.optJSONObject("rightBottom"));
        corners.put(jsonObject.optJSONObject("leftBottom"));
        return corners;
    }

    private JSONObject putCorners(JSONArray corners, JSONObject dst) throws JSONException {
        dst.put("leftTop", corners.opt(0));
        dst.put("rightTop", corners.opt(1));
        dst.put("rightBottom", corners.opt(2));
        dst.put("leftBottom", corners.opt(3));
        return dst;
    }

    private void drawMagnifier(Canvas canvas) {
        if (selectedPoint == null) return;

        RectF magRect = topLeftRect;
        // Switches to the top-right box when the corner, moved 120 px up and left, falls inside
        // the top-left box, which keeps the magnifier away from the corner under the finger.
        if (topLeftRect.contains(selectedPoint.x - 120, selectedPoint.y - 120)) {
            magRect = topRightRect;
        }

        // The source patch is a fifth of the box's size divided by half, measured in bitmap pixels
        // and centred on the corner's bitmap position. The zoom over the on-screen image is
        // therefore 2.5/scale. Example: a 1000 px view gives a 250 px box that shows 100 bitmap
        // pixels, which is 12.5x at scale 0.2.
        float width = topLeftRect.width() / 2.5f;
        float height = topLeftRect.height() / 2.5f;
        float ratio = 1.f * srcRect.width() / dstRect.width();
        float dx = (selectedPoint.x - dstRect.left) * ratio;
        float dy = (selectedPoint.y - dstRect.top) * ratio;

        Rect src = new Rect(
                (int) (dx - width / 2), (int) (dy - height / 2),
                (int) (dx + width / 2), (int) (dy + height / 2)
        );
        canvas.drawBitmap(bitmap, src, magRect, linePaint);
        canvas.drawRect(magRect, strokePaint);
        canvas.drawRect(magRect, linePaint);
        canvas.drawLine(magRect.centerX() - 30, magRect.centerY(), magRect.centerX() + 30, magRect.centerY(), strokePaint);
        canvas.drawLine(magRect.centerX() - 30, magRect.centerY(), magRect.centerX() + 30, magRect.centerY(), linePaint);
        canvas.drawLine(magRect.centerX(), magRect.centerY() - 30, magRect.centerX(), magRect.centerY() + 30, strokePaint);
        canvas.drawLine(magRect.centerX(), magRect.centerY() - 30, magRect.centerX(), magRect.centerY() + 30, linePaint);
    }

    /**
     * Draws a circle at each corner, joins neighbours in order and closes the shape from the first
     * corner to the last. onDraw calls it twice, with a wider translucent black layer (radius 60)
     * under a yellow one (radius 45).
     */
    private void drawPolygon(Canvas canvas, Paint paint, float radius) {
        if (!points.isEmpty()) {
            PointF start = points.get(0);
            PointF last = points.get(points.size() - 1);
            canvas.drawCircle(start.x, start.y, radius, paint);
            for (int i = 1; i < points.size(); ++i) {
                PointF a = points.get(i - 1);
                PointF b = points.get(i);
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                canvas.drawCircle(b.x, b.y, radius, paint);
            }
            canvas.drawLine(start.x, start.y, last.x, last.y, paint);
        }
    }

    /**
     * Reverses toDisplayPoints by translating back, dividing by scale and rotating by -rotation.
     * Example: (500, 750) returns to (2000, 1500) under the same settings.
     */
    private List<PointF> toOriginalPoints(List<PointF> points) {
        Matrix m = new Matrix();
        m.postTranslate(-translation.x, -translation.y);
        m.postScale(1.f / scale, 1.f / scale);
        m.postRotate(-rotation);
        float[] srcPos = new float[]{
                points.get(0).x, points.get(0).y,
                points.get(1).x, points.get(1).y,
                points.get(2).x, points.get(2).y,
                points.get(3).x, points.get(3).y
        };
        float[] dstPos = new float[srcPos.length];
        m.mapPoints(dstPos, srcPos);

        List<PointF> dst = new ArrayList<>();
        dst.add(new PointF(dstPos[0], dstPos[1]));
        dst.add(new PointF(dstPos[2], dstPos[3]));
        dst.add(new PointF(dstPos[4], dstPos[5]));
        dst.add(new PointF(dstPos[6], dstPos[7]));

        return dst;
    }

    /**
     * The corner moves by the finger's movement divided by 2.5, counted from where the drag began.
     * Example: a 50 px drag to the right moves it 20 px.
     */
    private void moveSelectedPoint(int x, int y) {
        dirty = true;
        double dx = (x - dragStart.x) / 2.5f;
        double dy = (y - dragStart.y) / 2.5f;
        selectedPoint.set((float) (dx + pointOrigin.x), (float) (dy + pointOrigin.y));
        invalidate();
    }

    private void initPaints() {
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(7f);
        strokePaint.setAlpha(50);
        strokePaint.setAntiAlias(true);
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
    }

    public void loadImage() {
        if (imagePath == null || imagePath.isEmpty()) return;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        int viewWidth = getWidth(), viewHeight = getHeight();

        // Editable views leave a tenth of the width on each side, so a 1000 px wide view gets 100
        // px; other views get 3 px.
        padding = editable ? viewWidth / 10 : 3;
        float imgMaxWidth = viewWidth - padding * 2, imgMaxHeight = viewHeight - padding * 2;

        // The image is rotated before measuring, so the fit and the scale below use the rotated
        // size.
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        float imgWidth = bitmap.getWidth(), imgHeight = bitmap.getHeight();
        float imgAspect = imgWidth / imgHeight;

        float drawWidth, drawHeight;
        // Fits the image to whichever limit binds first. Example: a 1000x1500 editable view gives
        // an 800x1300 area, and a 4000x3000 image (aspect 1.33, wider than 0.615) is drawn
        // 800x600.
        if (imgAspect > imgMaxWidth / imgMaxHeight) {
            drawWidth = imgMaxWidth;
            drawHeight = drawWidth / imgAspect;
        } else {
            drawHeight = imgMaxHeight;
            drawWidth = imgAspect * drawHeight;
        }

        pos = new PointF();
        translation = new PointF();

        float offsetX = (viewWidth - drawWidth) / 2, offsetY = (viewHeight - drawHeight) / 2;
        pos.set(offsetX, offsetY);

        // postRotate turns around the origin, so translation moves image pixel (0,0) to its
        // rotated place: the top-right of the drawn area for 90, bottom-right for 180 and
        // bottom-left for 270.
        if (rotation != 0) {
            switch (rotation) {
                case 90: offsetX = (viewWidth + drawWidth) / 2;
                    offsetY = (viewHeight - drawHeight) / 2; break;
                case 180: offsetX = (viewWidth + drawWidth) / 2;
                    offsetY = (viewHeight + drawHeight) / 2; break;
                case 270: offsetX = (viewWidth - drawWidth) / 2;
                    offsetY = (viewHeight + drawHeight) / 2; break;
            }
        }

        translation.set(offsetX, offsetY);

        scale = drawWidth / imgWidth;
        // The stored bitmap is the image plus a margin of padding/scale image pixels. Example:
        // scale 0.2 with padding 100 gives 5000x4000 with the image inset by 500. The previous
        // bitmap is recycled before it is replaced, and the decoded one after it is copied in.
        float canvasWidth = (drawWidth + padding * 2) / scale;
        float canvasHeight = (drawHeight + padding * 2) / scale;
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.RGB_565);

        float b = padding / scale;
        Canvas canvas = new Canvas(this.bitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, new Rect(0, 0, (int) imgWidth, (int) imgHeight),
                new RectF(b, b, (int) (canvasWidth - b), (int) (canvasHeight - b)), this.linePaint);
        bitmap.recycle();

        // The padded bitmap is drawn centred at view scale; in the example, dstRect is (0, 350,
        // 1000, 1150) and translation is (100, 450).
        srcRect.set(0, 0, (int) canvasWidth, (int) canvasHeight);
        dstRect.set((viewWidth - canvasWidth * scale) / 2, (viewHeight - canvasHeight * scale) / 2,
                (viewWidth + canvasWidth * scale) / 2, (viewHeight + canvasHeight * scale) / 2);

        // The magnifier boxes are squares a quarter of the view width at the two top corners,
        // inset by half the stroke width so that their outline stays on screen.
        int d = viewWidth / 4;
        float border = strokePaint.getStrokeWidth() / 2f;
        topLeftRect.set(border, border, d + border, d + border);
        topRightRect.set(viewWidth - d - border, border, viewWidth - border, d + border);
        dirty = true;
    }

    /**
     * When the view has no width yet, the runnable runs at each layout change after registration;
     * otherwise it runs at once.
     */
    public void runWhenLaidOut(Runnable runnable) {
        if (getWidth() == 0) {
            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    runnable.run();
                }
            });
        } else
            runnable.run();
    }

    /**
     * A null or missing file is only logged, and the earlier path and editable flag stay in place.
     */
    public void setImagePath(String path, boolean editable) {
        if (path == null || !new File(path).exists()) {
            Log.e("ImageFrameViewer", "setImagePath: file not exists " + path);
            return;
        }
        this.imagePath = path;
        this.editable = editable;
    }

    /**
     * Returns true only when corners exist and the first has |x| and |y| above 0.1. A null, empty
     * or unparsable frame returns false, as does any frame before an image has loaded. A parsed
     * frame always makes the view editable. The image is loaded again before the corners are
     * mapped, and loadImage sets dirty again after it is cleared here.
     */
    public boolean setFrame(String frame) {
        this.frameJson = frame;
        dirty = false;
        if (frame == null || translation == null) return false;

        boolean valid = false;
        try {
            if (frame.isEmpty()) return false;

            JSONObject jsonObject = new JSONObject(frame);
            JSONArray array = extractCorners(jsonObject);

            points.clear();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject o = array.getJSONObject(i);
                // A missing x or y reads as NaN, and for the first corner that fails the validity
                // check below.
                double x = o.optDouble("x"), y = o.optDouble("y");
                points.add(new PointF((float) x, (float) y));
            }

            this.editable = true;
            PointF p0;
            valid = !points.isEmpty();
            valid = valid && Math.abs((p0 = points.get(0)).x) > 0.1 && Math.abs(p0.y) > 0.1;

            // Setting editable changes the padding, so the layout is rebuilt before the
            // image-pixel corners are mapped into view pixels.
            loadImage();

            List<PointF> dst = toDisplayPoints(points);
            points.clear();
            points.addAll(dst);

            return valid;
        } catch (JSONException e) {
        }
        return valid;
    }

    /**
     * getFrame and drawing expect view pixels, so a call here should be matched by
     * toDisplayCoordinates before either one is used again.
     */
    public void toOriginalCoordinates() {
        if (!points.isEmpty()) {
            List<PointF> dst = toOriginalPoints(points);
            points.clear();
            points.addAll(dst);
        }
    }

    public void toDisplayCoordinates() {
        if (!points.isEmpty()) {
            List<PointF> dst = toDisplayPoints(points);
            points.clear();
            points.addAll(dst);
        }
    }

    public String getFrame() {
        // Returns the stored string until the view is marked dirty, or while there are no corners
        // (null before any frame). After a JSON error, whatever was built so far is returned.
        if (points.isEmpty() || this.frameJson != null && !dirty) return this.frameJson;

        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            // Corners go back to image pixels and are written under the four keys in list order.
            // The result is not stored in frameJson, so each call rebuilds it while dirty is set.
            List<PointF> dstPoints = toOriginalPoints(points);
            for (PointF p : dstPoints) {
                JSONObject o = new JSONObject();
                o.put("x", p.x);
                o.put("y", p.y);
                array.put(o);
            }
            result = putCorners(array, result);
        } catch (JSONException e) {
        }

        return result.toString();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, srcRect, dstRect, linePaint);
            if (editable) {
                drawPolygon(canvas, strokePaint, 60);
                drawPolygon(canvas, linePaint, 45);
                drawMagnifier(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is always consumed, so the view keeps receiving the rest of the gesture even
        // when there is nothing to edit.
        if (!editable || points.isEmpty()) return true;

        int x = (int) event.getX(), y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch more than 300 px from every corner selects nothing, so later moves are
                // ignored until the next press.
                PointF p = findNearestPoint(x, y);
                if (p != null) {
                    dragStart.set(x, y);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedPoint != null)
                    moveSelectedPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the selection also hides the magnifier on the next draw.
                selectedPoint = null;
                this.invalidate();

                getFrame();
                break;
        }
        return true;
    }

    /**
     * Reverses the given angle, so 90 becomes 270, 270 becomes 90, and 0 or 360 becomes 0. It
     * takes effect only at the next loadImage.
     */
    public void setRotationDegree(int degree) {
        this.rotation = (360 - degree) % 360;
    }
}
