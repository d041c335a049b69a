/*
 * Drives CropActivity under Robolectric. The gallery's image is served from a registered content
 * URI, the crop view is dragged with synthetic one-finger events, and the bar buttons are tapped
 * by child index. Each test reads CropActivity.croppedBitmap, which done fills, and checks its
 * size and colours. The image and colour helpers come from MainActivityTest.
 */
package com.alvatra.wantedpostermaker;

import static com.alvatra.wantedpostermaker.MainActivityTest.BLUE;
import static com.alvatra.wantedpostermaker.MainActivityTest.RED;
import static com.alvatra.wantedpostermaker.MainActivityTest.YELLOW;
import static com.alvatra.wantedpostermaker.MainActivityTest.colorAt;
import static com.alvatra.wantedpostermaker.MainActivityTest.idle;
import static com.alvatra.wantedpostermaker.MainActivityTest.launch;
import static com.alvatra.wantedpostermaker.MainActivityTest.photo;
import static com.alvatra.wantedpostermaker.MainActivityTest.quarters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;

/** The gallery pick and the crop screen. The picked image is 400x300, shown at 320x240. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {
    /**
     * Both the gallery result and the "image_uri" extra carry this URI, so every read gets the
     * bytes given to galleryHolds.
     */
    static final Uri IMAGE = Uri.parse("content://com.example.gallery/images/1");

    /** The gallery app's image behind IMAGE. */
    static void galleryHolds(byte[] image) {
        // The supplier makes a new stream on each call, so the bounds pass and the pixel pass of
        // decodeImage both read from the first byte.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(IMAGE, () -> new ByteArrayInputStream(image));
    }

    static CropActivity openCrop(Intent intent) {
        // setup runs create, start and resume and lays out the window, so the crop view has its
        // size before any touch. idle then runs the work posted to the main thread.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        idle();
        return crop;
    }

    static View cropView(CropActivity crop) {
        // Children 0 and 1 are the top and bottom bars that button indexes into.
        return ((ViewGroup) crop.findViewById(R.id.cropLayout)).getChildAt(2);
    }

    /** Taps a button of the top (0) or bottom (1) bar. */
    static void button(CropActivity crop, int bar, int index) {
        ((ViewGroup) ((ViewGroup) crop.findViewById(R.id.cropLayout)).getChildAt(bar))
                .getChildAt(index).performClick();
    }

    static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer, with the same down time and event time and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** One finger from x, y moved by dx, dy in the given number of equal steps. */
    static void drag(View view, float x, float y, float dx, float dy, int steps) {
        send(view, MotionEvent.ACTION_DOWN, x, y);
        // Step i reaches the fraction i / steps of the move. One step jumps straight to the end,
        // while 40 steps move in small pieces.
        for (int i = 1; i <= steps; i++)
            send(view, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        send(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static Bitmap done(CropActivity crop) {
        // Child 1 of the bottom bar is done; child 0 is cancel.
        button(crop, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        return CropActivity.croppedBitmap;
    }

    @Test
    public void picksAPhotoFromTheGalleryAndCropsIt() throws Exception {
        MainActivity main = launch(null);
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        galleryHolds(quarters(400, 300));

        ((ViewGroup) main.findViewById(R.id.camGalleryLayout)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // MainActivity answers the gallery result by starting the crop screen with request code
        // 101.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(IMAGE));
        ShadowActivity.IntentForResult cropping = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, cropping.requestCode);

        CropActivity crop = openCrop(cropping.intent);
        View view = cropView(crop);
        float centerX = view.getWidth() / 2f, centerY = view.getHeight() / 2f;
        drag(view, centerX, centerY, 30, 20, 1);
        drag(view, centerX + 80, centerY + 70, 40, 30, 1);
        Bitmap cropped = done(crop);
        // 175 by 162 image pixels are 140 by 130 view pixels, at 400 / 320 = 1.25 image pixels per
        // view pixel.
        assertEquals(175, cropped.getWidth());
        assertEquals(162, cropped.getHeight());
        // Unturned, the crop reads the shown bitmap itself, which the view still draws.
        assertFalse(ReflectionHelpers.<Bitmap>getField(view, "bitmap").isRecycled());

        // The result carries no data, so MainActivity's photo must come from
        // CropActivity.croppedBitmap.
        shadowOf(main).receiveResult(cropping.intent, Activity.RESULT_OK, null);
        Bitmap photo = photo(main);
        assertEquals(175, photo.getWidth());
        // Red is the top-left quarter and yellow the bottom-right, so the crop spans the centre of
        // the picture.
        assertTrue(colorAt(photo, 0.05, 0.05, RED));
        assertTrue(colorAt(photo, 0.95, 0.95, YELLOW));
    }

    /** Turned right, the blue quarter is top left; the box, pushed past it, stays on the image. */
    @Test
    public void rotatedBoxStaysInsideTheImage() {
        galleryHolds(quarters(400, 300));
        CropActivity crop = openCrop(new Intent().putExtra("image_uri", IMAGE));
        View view = cropView(crop);
        // Top-bar child 1 turns the image right.
        button(crop, 0, 1);
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, -400, -400, 40);
        Bitmap cropped = done(crop);
        // The turned image is 300x400 and fits by the smaller ratio, so a box 100 view pixels wide
        // covers 100 / scale image pixels.
        float scale = Math.min(view.getWidth() / 300f, view.getHeight() / 400f);
        assertEquals((int) (100 / scale), cropped.getWidth());
        // Blue was the bottom-left quarter before the turn; after a right turn it is top-left,
        // where the box was pushed.
        assertTrue(colorAt(cropped, 0.5, 0.5, BLUE));
    }

    /** The square box grows on both sides by the larger move and shrinks no smaller than 100 px. */
    @Test
    public void squareBoxAndMinimumSize() {
        galleryHolds(quarters(400, 300));
        CropActivity crop = openCrop(new Intent().putExtra("image_uri", IMAGE));
        View view = cropView(crop);
        float right = view.getWidth() / 2f + 50, bottom = view.getHeight() / 2f + 50;
        drag(view, right, bottom, -60, -60, 1);
        // Top-bar child 3 switches the box to square.
        button(crop, 0, 3);
        drag(view, right, bottom, 40, 10, 1);
        drag(view, right + 40, bottom + 40, -60, -60, 1);
        Bitmap cropped = done(crop);
        // 175 image pixels are 140 view pixels at 1.25 image pixels per view pixel.
        assertEquals(175, cropped.getWidth());
        assertEquals(175, cropped.getHeight());
    }

    /** A strip shown 80dp tall on a 2x screen: the box drops to 20dp, 25 image pixels. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void stripImageGetsABoxThatFits() {
        galleryHolds(quarters(400, 100));
        CropActivity crop = openCrop(new Intent().putExtra("image_uri", IMAGE));
        // At 640 px wide the strip shows at 1.6 times its size, so it is 160 px tall. The 20dp box
        // is 40 px, and 40 / 1.6 = 25.
        assertEquals(640, cropView(crop).getWidth());
        Bitmap cropped = done(crop);
        assertEquals(25, cropped.getWidth());
        assertEquals(25, cropped.getHeight());
    }

    /**
     * Three bytes are not an image, so the decode returns null and onCreate toasts and finishes
     * without setting a result. RESULT_CANCELED is the default.
     */
    @Test
    public void unreadableImageOrCancelClosesWithoutResult() {
        galleryHolds(new byte[] {1, 2, 3});
        CropActivity unreadable = openCrop(new Intent().putExtra("image_uri", IMAGE));
        assertTrue(unreadable.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));

        galleryHolds(quarters(400, 300));
        CropActivity cancelled = openCrop(new Intent().putExtra("image_uri", IMAGE));
        // Bottom-bar child 0 is cancel, which finishes without setting a result.
        button(cancelled, 1, 0);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
