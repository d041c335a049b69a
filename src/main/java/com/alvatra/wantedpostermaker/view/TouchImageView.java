/*
 * An ImageView in matrix mode with a single Matrix. The matrix is refitted whenever the bitmap or
 * the view size changes, and gestures then edit it in place. Each touch goes first to the
 * ScaleGestureDetector, which post-multiplies a scale about the fingers' focus. A one-finger move
 * outside a pinch post-multiplies a translation by the distance moved since the last event.
 */
package com.alvatra.wantedpostermaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its bitmap fitted to the view. Two fingers zoom it about their focus and one finger moves
 * it.
 */
public class TouchImageView extends ImageView {
    /**
     * The only matrix passed to setImageMatrix. Fitting overwrites it, so zoom and pan are lost
     * when the bitmap or the size changes.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
                        setImageMatrix(matrix);
                        return true;
                    }
                });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Waits until there is both a drawable and a laid-out size, and both callers run it because
     * either can come first. CENTER scales uniformly and centres the image. For example, a 60x80
     * picture in a 300x300 view scales by 300/80 = 3.75 and shifts right by (300 - 225) / 2 =
     * 37.5.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        matrix.setRectToRect(
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // After a pinch the finger that stays on the view goes on moving the image from where it is.
        int index = 0;
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0)
            index = 1;
        float x = event.getX(index);
        float y = event.getY(index);
        // Only a single finger outside a pinch pans the image; during a pinch, only the scale
        // detector changes the matrix.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            matrix.postTranslate(x - lastX, y - lastY);
            setImageMatrix(matrix);
        }
        // Updated on every event, the down event included, so the first move measures from where
        // the finger landed.
        lastX = x;
        lastY = y;
        return true;
    }
}
