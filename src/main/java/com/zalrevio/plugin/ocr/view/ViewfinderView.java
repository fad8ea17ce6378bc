package com.zalrevio.plugin.ocr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zalrevio.plugin.ocr.CameraActivity;

/**
 * The card frame over the OCR preview: an ID card's shape, centred, drawn in
 * CameraActivity.frameColor, with the rest of the view dimmed.
 */
public class ViewfinderView extends View {

    /** Width over height of an ID card, 85.6 mm by 54 mm. */
    private static final float CARD_RATIO = 85.6f / 54f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The frame in this view's pixels; the photo is cut to it.
     */
    public Rect getFrame() {
        int height = (int) (getHeight() * 0.75f);
        int width = (int) (height * CARD_RATIO);
        if (width > getWidth() * 0.8f) {
            width = (int) (getWidth() * 0.8f);
            height = (int) (width / CARD_RATIO);
        }
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFrame();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        int color = Color.GREEN;
        try {
            if (!TextUtils.isEmpty(CameraActivity.frameColor)) {
                color = Color.parseColor(CameraActivity.frameColor);
            }
        } catch (IllegalArgumentException ignored) {
            // An unknown colour keeps green.
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(frame, paint);
    }
}
