/*
 * A view that draws a bitmap fitted and centred in its bounds and overlays a crop box with two
 * corner handles. It returns the selected region as PNG bytes. The box, the image rectangle and
 * the handles all live in view pixels. onMeasure fits the image and centres the box. onTouch moves
 * the box or resizes it through dragTopLeft and dragBottomRight. rotateLeft and rotateRight
 * rebuild the matrix through updateMatrix. getCropB maps the box back to bitmap pixels. The view
 * owns the bitmap it is given and recycles it when detached.
 */
package com.alvatra.wantedpostermaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.alvatra.wantedpostermaker.R;
import com.alvatra.wantedpostermaker.util.BitmapLoader;
import com.alvatra.wantedpostermaker.util.ImageUtils;

import java.io.ByteArrayOutputStream;

public class CropView extends View implements View.OnTouchListener {
    private float imageWidth;
    private float imageHeight;
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Degrees, always a multiple of 90 between -360 and 360, kept there by rotateLeft and
     * rotateRight.
     */
    private float rotation;
    private float touchRadius;
    /**
     * Starts at 100 dp; it is the side of the reset box and the smallest width and height a handle
     * drag or setAspectRatio allows.
     */
    private float minCropSize;
    private Paint borderPaint = new Paint();
    private Bitmap bitmap;
    private float bitmapHeight;
    private float bitmapWidth;
    private Matrix imageMatrix = new Matrix();
    private boolean isDraggingBox;
    private boolean isDraggingTopLeft;
    private boolean isDraggingBottomRight;
    private float imageLeft;
    private float imageTop;
    /**
     * 0 resizes each axis freely and 1 keeps the box square; with any other value the handle drags
     * change nothing.
     */
    private int aspectRatioMode;
    /**
     * Field initializers run after super(context) returns, so getContext() is already set here.
     */
    private Bitmap arrowBitmap = BitmapLoader.loadBitmap(
            getContext(), R.drawable.crop_scale_arrow, true);

    public CropView(Context context, Bitmap bm) {
        super(context);
        bitmap = bm;
        borderPaint.setColor(0xff32b4e5);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ImageUtils.dpToPx(context, 1));
        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();
        minCropSize = ImageUtils.dpToPx(context, 100);
        touchRadius = ImageUtils.dpToPx(context, 20);
    }

    private void updateMatrix() {
        imageMatrix.reset();
        float scale = Math.min(
                (float) getMeasuredWidth() / (float) bitmap.getHeight(),
                (float) getMeasuredHeight() / (float) bitmap.getWidth());

        // For a quarter turn the bitmap's sides swap roles in the fit. Example: a 1000 x 800 view
        // and a 400 x 200 bitmap give scale = min(1000 / 200, 800 / 400) = 2, and a shown image
        // 400 wide by 800 tall at imageLeft 300, imageTop 0. The unturned bitmap is first centred
        // at x 100 to 900, y 200 to 600. Rotating it about the view centre then lands it on that
        // rectangle.
        if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
            imageHeight = bitmap.getWidth() * scale;
            imageWidth = bitmap.getHeight() * scale;
            imageLeft = (getMeasuredWidth() - imageWidth) / 2.0f;
            imageTop = (getMeasuredHeight() - imageHeight) / 2.0f;
            float translateX = (getMeasuredWidth() - imageHeight) / 2.0f;
            float translateY = (getMeasuredHeight() - imageWidth) / 2.0f;
            imageMatrix.preTranslate(translateX, translateY);
            imageMatrix.postScale(scale, scale, translateX, translateY);
        } else {
            fitImage();
            imageLeft = getMeasuredWidth() / 2 - imageWidth / 2;
            imageTop = getMeasuredHeight() / 2 - imageHeight / 2;
        }

        imageMatrix.postRotate(rotation, getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        // Every rotation recentres the box at minCropSize, discarding the user's selection.
        resetCropRect();
        invalidate();
    }

    /**
     * Deltas are truncated to whole pixels. In square mode the larger-magnitude axis delta moves
     * both edges, with ties going to the vertical one. The whole step is rejected if either edge
     * would go below minCropSize or leave the image. For example, deltaX 5 and deltaY -12 give
     * delta -12, which shrinks both sides by 12. In free mode each axis is checked and applied on
     * its own.
     */
    private void dragBottomRight(float x, float y) {
        int deltaX = (int) (x - lastTouchX);
        int deltaY = (int) (y - lastTouchY);

        if (aspectRatioMode == 1) {
            int delta;
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                delta = deltaX;
            } else {
                delta = deltaY;
            }

            if ((cropRight + delta < (cropLeft + minCropSize)) ||
                    (cropRight + delta > imageLeft + imageWidth) ||
                    (cropBottom + delta < (cropTop + minCropSize)) ||
                    (cropBottom + delta >= imageTop + imageHeight)) return;
            cropRight += delta;
            cropBottom += delta;
        } else if (aspectRatioMode == 0) {
            if ((cropRight + deltaX >= cropLeft + minCropSize) &&
                    (cropRight + deltaX <= imageLeft + imageWidth)) {
                cropRight += deltaX;
            }
            if ((cropBottom + deltaY >= cropTop + minCropSize) &&
                    (cropBottom + deltaY <= imageTop + imageHeight)) {
                cropBottom += deltaY;
            }
        }
    }

    /**
     * Example: a 1000 x 800 view and a 400 x 200 bitmap give scale min(2.5, 4) = 2.5, and a 1000 x
     * 500 image at left 0, top 150. The matrix translates and then scales about that corner, so
     * bitmap point p lands at (imageLeft, imageTop) + scale * p. The matrix is rebuilt with no
     * rotation.
     */
    private void fitImage() {
        float scale = Math.min(getMeasuredWidth() / bitmapWidth, getMeasuredHeight() / bitmapHeight);
        this.imageHeight = bitmapHeight * scale;
        this.imageWidth = bitmapWidth * scale;
        imageLeft = getMeasuredWidth() / 2 - imageWidth / 2;
        imageTop = getMeasuredHeight() / 2 - imageHeight / 2;
        imageMatrix.reset();
        imageMatrix.preTranslate(imageLeft, imageTop);
        imageMatrix.postScale(scale, scale, imageLeft, imageTop);
        // Once minCropSize reaches the shown image height it drops to 20dp, and nothing raises it
        // again.
        if(minCropSize >= imageHeight){
            minCropSize = ImageUtils.dpToPx(getContext(), 20);
        }
    }

    /**
     * Mirrors dragBottomRight for the opposite corner. Each edge must stay at or after the image's
     * left or top edge, and at least minCropSize before the opposite edge.
     */
    private void dragTopLeft(float x, float y) {
        int deltaX = (int) (x - lastTouchX);
        int deltaY = (int) (y - lastTouchY);

        if (aspectRatioMode == 1) {
            int delta;
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                delta = deltaX;
            } else {
                delta = deltaY;
            }

            if ((cropLeft + delta < imageLeft) ||
                    (cropLeft + delta > cropRight - minCropSize) ||
                    (cropTop + delta < imageTop) ||
                    (cropTop + delta > cropBottom - minCropSize)) return;
            cropLeft += delta;
            cropTop += delta;
        } else if (aspectRatioMode == 0) {
            if ((cropLeft + deltaX >= imageLeft) &&
                    (cropLeft + deltaX <= cropRight - minCropSize)) {
                cropLeft += deltaX;
            }

            if ((cropTop + deltaY >= imageTop) &&
                    (cropTop + deltaY <= cropBottom - minCropSize)) {
                cropTop += deltaY;
            }
        }
    }

    /**
     * Centres a minCropSize square on the view rather than on the image, using integer halves of
     * the measured size.
     */
    private void resetCropRect() {
        cropLeft = getMeasuredWidth() / 2 - minCropSize / 2;
        cropTop = getMeasuredHeight() / 2 - minCropSize / 2;
        cropRight = cropLeft + minCropSize;
        cropBottom = cropTop + minCropSize;
    }

    public byte[] getCropB() {
        // The box fields are shifted to image-relative values and the left and top are then
        // divided by the scale, in place and never restored. After a call the drawn box is
        // displaced, and a second call shifts it again. Example, unrotated: a 1000 x 800 view and
        // a 400 x 200 bitmap give scale 2.5 and imageTop 150. A box (300, 250) to (550, 500)
        // becomes (300, 100) with size 250, which divides to left 120, top 40 and 100 x 100 bitmap
        // pixels.
        cropTop -= imageTop;
        cropBottom -= imageTop;
        cropLeft -= imageLeft;
        cropRight -= imageLeft;
        Matrix matrix = new Matrix();
        // createBitmap re-anchors the rotated result at the origin, so only the angle affects it.
        // Unturned, rotated and cropped may be the view's own bitmap, which is not recycled here.
        matrix.postRotate(rotation, getMeasuredWidth() >> 1, getMeasuredHeight());
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        float scale;

        // rotation = 90 || rotation = 270
        if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
            scale = Math.min(
                    (float) getMeasuredWidth() / (float) bitmap.getHeight(),
                    (float) getMeasuredHeight() / (float) bitmap.getWidth());
        } else {
            scale = Math.min(
                    (float) getMeasuredWidth() / (float) bitmap.getWidth(),
                    (float) getMeasuredHeight() / (float) bitmap.getHeight());
        }

        // Width and height are taken before left and top are rescaled, and all four are divided by
        // the same scale the display used.
        float w = cropRight - cropLeft;
        float h = cropBottom - cropTop;
        cropLeft /= scale;
        cropTop /= scale;
        w /= scale;
        h /= scale;

        // Throws if the truncated rectangle extends past the rotated bitmap.
        Bitmap cropped = Bitmap.createBitmap(rotated, (int) cropLeft, (int) cropTop, (int) w, (int) h);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bArray = bos.toByteArray();
        if (rotated != bitmap) rotated.recycle();
        if (cropped != bitmap) cropped.recycle();
        return bArray;
    }

    @Override
    protected void onAttachedToWindow() {
        setOnTouchListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setOnTouchListener(null);
        // The bitmap from the constructor is recycled here and onDraw checks for null, so
        // rotateLeft, rotateRight and getCropB must not be called after detaching.
        bitmap.recycle();
        bitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if(bitmap == null){
            return;
        }
        // draw bitmap
        canvas.drawBitmap(bitmap, imageMatrix, null);
        // draw border
        RectF rectf = new RectF(cropLeft, cropTop, cropRight, cropBottom);
        canvas.drawRect(rectf, borderPaint);
        // draw left top scale
        Matrix matrix = new Matrix();
        // Each handle is centred on its corner and then turned 90 degrees about that corner.
        matrix.preTranslate(
                cropLeft - (arrowBitmap.getWidth() >> 1),
                cropTop - (arrowBitmap.getHeight() >> 1));
        matrix.postRotate(90, cropLeft, cropTop); // rotate at midpoint
        canvas.drawBitmap(arrowBitmap, matrix, null);
        // draw right bottom scale
        matrix.reset();
        matrix.preTranslate(
                cropRight - (arrowBitmap.getWidth() >> 1),
                cropBottom - (arrowBitmap.getHeight() >> 1));
        matrix.postRotate(90, cropRight, cropBottom);
        canvas.drawBitmap(arrowBitmap, matrix, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every measure pass re-fits the image and recentres the box, discarding any earlier drag
        // or resize.
        fitImage();
        resetCropRect();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // touch down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // box
            if (x > cropLeft + touchRadius && x < cropRight - touchRadius && y > cropTop + touchRadius && y < cropBottom - touchRadius) {
                isDraggingBox = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
            } else {
                isDraggingBox = false;
            }

            // top left
            if (x >= cropLeft - touchRadius && x <= cropLeft + touchRadius && y >= cropTop - touchRadius && y <= cropTop + touchRadius) {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                isDraggingTopLeft = true;
            } else {
                isDraggingTopLeft = false;
            }

            // bottom right
            if (x >= cropRight - touchRadius && x <= cropRight + touchRadius && y >= cropBottom - touchRadius && y <= cropBottom + touchRadius) {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                isDraggingBottomRight = true;
            } else {
                isDraggingBottomRight = false;
            }
        }

        // touch move
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isDraggingBox) { // drag box
                float deltaX = x - lastTouchX;
                float deltaY = y - lastTouchY;
                // Box moves use unrounded deltas, and each axis is clamped separately, so at one
                // image edge the box can still slide along the other axis.
                if (cropLeft + deltaX >= imageLeft && cropRight + deltaX <= imageLeft + imageWidth) {
                    cropLeft += deltaX;
                    cropRight += deltaX;
                }
                if (cropTop + deltaY >= imageTop && cropBottom + deltaY <= imageTop + imageHeight) {
                    cropTop += deltaY;
                    cropBottom += deltaY;
                }
            }
            if (isDraggingTopLeft) { // drag top left scale
                dragTopLeft(x, y);
            } else if (isDraggingBottomRight) { // drag bottom right scale
                dragBottomRight(x, y);
            }
            // Updated after every move, even when nothing is dragged, so the next delta is
            // measured from this event.
            lastTouchX = x;
            lastTouchY = y;
        }

        // touch up
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isDraggingBox = false;
            isDraggingTopLeft = false;
        }
        invalidate();
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void rotateLeft() {
        // Resetting at ±360 before the step keeps rotation in range; for example 270 becomes 360
        // on one rotateRight, then 0 and 90 on the next.
        if (Math.abs(rotation) == 360) rotation = 0;
        rotation -= 90;
        updateMatrix();
    }

    public void rotateRight() {
        if (Math.abs(rotation) == 360) rotation = 0;
        rotation += 90;
        updateMatrix();
    }

    public void setAspectRatio(int aspectRatioMode) {
        // Square mode snaps the box to a minCropSize square anchored at its top-left corner; other
        // modes keep the current box.
        if (aspectRatioMode == 1) { // 1:1
            cropRight = cropLeft + minCropSize;
            cropBottom = cropTop + minCropSize;
        }
        this.aspectRatioMode = aspectRatioMode;
        invalidate();
    }
}
