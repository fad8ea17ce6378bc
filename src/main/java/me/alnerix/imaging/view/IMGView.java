/*
 * Keeps one mutable bitmap and draws it through a matrix rebuilt from the bitmap and view sizes on
 * every draw and every touch. The inverse of that matrix maps touch points back into bitmap
 * pixels. This way doodle strokes are painted straight into the bitmap and scale with it. rotate
 * swaps the bitmap for a turned copy.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the image being edited, fitted to the view. While doodling is on, a finger draws red lines
 * into the image itself; rotate turns the image 90 degrees clockwise.
 */
public class IMGView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private Bitmap image;
    private boolean doodle;
    private float lastX;
    private float lastY;

    public IMGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setImage(Bitmap bitmap) {
        // Doodling draws into the bitmap, so an immutable one is copied as ARGB_8888 and the
        // original recycled; a caller must not use a bitmap after passing it in.
        image = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (image != bitmap) {
            bitmap.recycle();
        }
        invalidate();
    }

    /**
     * Hands the edited image over; the view shows nothing afterwards.
     */
    public Bitmap takeImage() {
        Bitmap bitmap = image;
        image = null;
        // Afterwards rotate and touches do nothing until setImage is called again.
        invalidate();
        return bitmap;
    }

    public boolean isDoodle() {
        return doodle;
    }

    public void setDoodle(boolean doodle) {
        this.doodle = doodle;
    }

    public void rotate() {
        if (image == null) {
            return;
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(90);
        // For a 400x300 image the result is 300x400.
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotation, true);
        // The old bitmap is freed here, and setImage copies the rotated one if it is not mutable.
        image.recycle();
        setImage(rotated);
    }

    private void fit() {
        // CENTER scales evenly to fit inside the view and centres it; e.g. 1000x500 in a 500x500
        // view scales by 0.5 and sits 125 px from the top.
        matrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // If the matrix cannot be inverted, as with a zero-size view, inverse keeps its previous
        // value.
        matrix.invert(inverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            fit();
            canvas.drawBitmap(image, matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event to other handlers.
        if (!doodle || image == null) {
            return false;
        }
        fit();
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        // Only moves draw; ACTION_DOWN just records the start point below, so each stroke begins
        // where the finger lands.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The width tracks the larger side in bitmap pixels, e.g. a 2000x1000 image gets
            // 2000/100 + 1 = 21.
            paint.setStrokeWidth(Math.max(image.getWidth(), image.getHeight()) / 100f + 1);
            new Canvas(image).drawLine(lastX, lastY, point[0], point[1], paint);
            invalidate();
        }
        lastX = point[0];
        lastY = point[1];
        return true;
    }
}
