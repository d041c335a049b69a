/*
 * Runs MainActivity under Robolectric with Camera replaced by JpegCamera, whose pictures are small
 * four-colour JPEGs. Turning, mirroring and cropping therefore show up as which colour lands in
 * which corner. Static helpers launch the activity and wait for its background loader, fake the
 * preview surface, and tap views, dialogs, popups and picker rows. They read state back through
 * drawables, reflection and files on external storage, and CropTest and ImageUtilsTest reuse
 * several of them.
 */
package com.alvatra.wantedpostermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.JpegCamera.class)
public class MainActivityTest {
    /**
     * The quarter colours that quarters draws and that colorAt compares against.
     */
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;

    /**
     * The camera device: real JPEG bytes, a landscape 80x60 picture in four coloured quarters. Its
     * display orientation is kept apart from the sensor's, which Robolectric's own overwrites.
     * Like a device, it refuses a focus or flash mode that it doesn't list.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The last parameters that setParameters accepted, which tests read to check the chosen
         * sizes and modes.
         */
        static Camera.Parameters parameters;
        /**
         * Comma-separated mode lists the camera reports as supported, reset before each test.
         */
        static String focusModes, flashModes;
        /**
         * Static, so tests read it without holding the shadow of whichever camera was opened last.
         */
        static int displayOrientation;
        @RealObject
        Camera camera;

        @Implementation
        protected void setDisplayOrientation(int degrees) {
            displayOrientation = degrees;
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            // Starts from the stock parameters and sets the size and mode lists on every read, so
            // a test's changes to focusModes or flashModes apply at the next read.
            Camera.Parameters p = super.getParameters();
            // Of the two preview sizes, only 1600x1200 is 4:3.
            p.set("preview-size-values", "427x240,1600x1200");
            p.set("picture-size-values", "320x240,1280x720,1600x1200");
            p.set("focus-mode-values", focusModes);
            p.set("flash-mode-values", flashModes);
            return p;
        }

        @Implementation
        protected void setParameters(Camera.Parameters p) {
            // With flashModes set to "off", a request for "torch" throws here and fails the test.
            if (!p.getSupportedFocusModes().contains(p.getFocusMode())
                    || !p.getSupportedFlashModes().contains(p.getFlashMode()))
                throw new RuntimeException("setParameters failed");
            super.setParameters(p);
            parameters = p;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Hands the JPEG straight to the jpeg callback on the calling thread, so the picture
            // exists when takePicture returns. The shutter and raw callbacks are never called.
            jpeg.onPictureTaken(quarters(80, 60), camera);
        }
    }

    /**
     * Each test starts with a camera that has continuous focus and a torch; one test narrows both
     * lists.
     */
    @Before
    public void cameraWithContinuousFocusAndTorch() {
        JpegCamera.focusModes = "auto,continuous-picture";
        JpegCamera.flashModes = "auto,off,torch";
    }

    /** An image whose quarters are red, green (top) and blue, yellow (bottom), as JPEG bytes. */
    static byte[] quarters(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        int[] colors = {RED, GREEN, BLUE, YELLOW};
        Paint p = new Paint();
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // i % 2 picks the column and i / 2 the row. For example, i = 2 (blue) fills x from 0
            // to w/2 and y from h/2 to h, the bottom-left quarter.
            c.drawRect(i % 2 * w / 2f, i / 2 * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG colour error well inside colorAt's margin.
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Whether the pixel at the fractions fx, fy of the bitmap is near the colour. */
    static boolean colorAt(Bitmap b, double fx, double fy, int color) {
        // fx and fy are fractions, so 0.25, 0.25 is the centre of the top-left quarter at any
        // size.
        int c = b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
        // Sums the three channel differences and ignores alpha. For example, 250, 10, 5 against
        // red sums to 5 + 10 + 5 = 20, which is under 90.
        return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
                + Math.abs(Color.blue(c) - Color.blue(color)) < 90;
    }

    static MainActivity launch(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume and lays it out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForLoader();
        return activity;
    }

    /** AsyncTask runs its tasks one after another: a task queued behind the loader ends after it. */
    static void waitForLoader() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only after every task queued earlier on the serial executor has
        // run. The wait is bounded at 20 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Runs what those tasks posted to the main thread, such as their onPostExecute.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    static void addCameras() {
        // Back camera at id 0 with its sensor at 90 degrees; front camera at id 1 at 270.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    /** The system creates the preview surface: its callbacks run. */
    static void createSurface(MainActivity activity) {
        idle();
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView1);
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surfaceView)).getFakeSurfaceHolder();
        // Iterates over a copy, since a callback may add or remove callbacks on the holder while
        // the loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(
                ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
            callback.surfaceCreated(holder);
            // Reports the surface at the view's laid-out size.
            callback.surfaceChanged(holder, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }
    }

    static void openCamera(MainActivity activity) {
        addCameras();
        ((ViewGroup) activity.findViewById(R.id.camGalleryLayout)).getChildAt(0).performClick();
        createSurface(activity);
    }

    static Bitmap takePhoto(MainActivity activity) {
        openCamera(activity);
        // Tapping the preview takes the picture, and JpegCamera delivers it before performClick
        // returns.
        activity.findViewById(R.id.surfaceView1).performClick();
        idle();
        return photo(activity);
    }

    static Bitmap photo(MainActivity activity) {
        ImageView photo = activity.findViewById(R.id.capturedImage);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The photo view's drawable is a BitmapDrawable that holds the taken or cropped picture.
        return ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Opens the settings menu and taps one of its buttons. */
    static Button settings(MainActivity activity, int id) {
        activity.findViewById(R.id.settings).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The button is looked up by id in the popup the click just showed.
        Button button = popup.getContentView().findViewById(id);
        button.performClick();
        idle();
        return button;
    }

    /** Taps a decoration and chooses a row of the image picker. */
    static void pick(View decoration, int row) {
        decoration.performClick();
        chooseRow(row);
    }

    static void chooseRow(int row) {
        ListView list = dialog().findViewById(R.id.listView1);
        // getView with no recycled row builds a fresh one. Its click stores that row's image and
        // cancels the picker, as a real tap would.
        list.getAdapter().getView(row, null, list).performClick();
        idle();
    }

    static int resourceOf(MainActivity activity, int id) {
        // The resource id that Robolectric recorded for the drawable.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static PosterData posterData(MainActivity activity) {
        // Reads the activity's private posterData field by name, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(activity, "posterData");
    }

    static File saved(String folder) {
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        // The folder must hold exactly one file, so a second save under the same name counts only
        // if it overwrites.
        assertEquals(1, files.length);
        return files[0];
    }

    static PosterData savedPosterData() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                saved("System_Data/MW_Poster_Data/ImageFileInfo")))) {
            return (PosterData) in.readObject();
        }
    }

    static int backgroundColor(MainActivity activity) {
        // Samples one pixel near the top-left of the main background bitmap.
        return ((BitmapDrawable) activity.findViewById(R.id.backgroundImageMain).getBackground())
                .getBitmap().getPixel(5, 5);
    }

    /** Also the start: writes what the first screen shows to target/screen.png. */
    @Test
    public void opensThePosterEditor() throws Exception {
        // A launcher intent, as when the app is started from the home screen.
        MainActivity activity = launch(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream needs the target folder to exist already.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The loader's progress dialog is the latest dialog, and it is hidden once the loader
        // ends.
        Dialog progress = dialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        // Default theme: this background colour, this name colour, a typeface other than the
        // default, and the brown wanted image.
        assertEquals(0xfff5deb3, backgroundColor(activity));
        TextView name = activity.findViewById(R.id.name);
        assertEquals(0xff3c1f11, name.getCurrentTextColor());
        assertTrue(name.getTypeface() != Typeface.DEFAULT);
        assertEquals(R.drawable.play_wanted_brown, resourceOf(activity, R.id.wantedImage));
        View chooser = activity.findViewById(R.id.camGalleryLayout);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        // The chooser's width over height is within 0.02 of 0.75, the value AppPrefs.getFloat
        // gives for an unset key.
        assertEquals(0.75, (double) chooser.getWidth() / chooser.getHeight(), 0.02);
    }

    @Test
    public void greenThemeColoursTextsAndDecorations() throws Exception {
        // The themeKey extra names a theme drawable; theme_3 yields background number 3 and lock
        // number 12.
        MainActivity activity = launch(new Intent().putExtra("themeKey", R.drawable.theme_3));
        assertEquals(0xffdcedc8, backgroundColor(activity));
        assertEquals(0xff062827, ((TextView) activity.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(R.drawable.play_lock_green_left, resourceOf(activity, R.id.lockLeftImage));
        assertEquals(3, posterData(activity).getBackgroundNumber());
        assertEquals(12, posterData(activity).getLockLeftNumber());
    }

    /** Back camera, sensor at 90: the preview takes the 4:3 size, the picture the nearest height. */
    @Test
    public void takesThePhotoWithTheCamera() throws Exception {
        MainActivity activity = launch(null);
        Bitmap photo = takePhoto(activity);

        // 1600x1200 is the only 4:3 preview size offered.
        assertEquals(1600, JpegCamera.parameters.getPreviewSize().width);
        assertEquals(320, JpegCamera.parameters.getPictureSize().width);
        // isFlashOn was never set, and AppPrefs reads an unset boolean as false.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, JpegCamera.parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                JpegCamera.parameters.getFocusMode());
        // The 80x60 picture comes back 60x80, turned a quarter clockwise. Blue moves from
        // bottom-left to top-left, and red from top-left to top-right.
        assertEquals(60, photo.getWidth());
        assertEquals(80, photo.getHeight());
        assertTrue(colorAt(photo, 0.25, 0.25, BLUE));
        assertTrue(colorAt(photo, 0.75, 0.25, RED));
        // Once the photo is shown, the preview surface is taken out of layout.
        assertEquals(View.GONE, activity.findViewById(R.id.surfaceView1).getVisibility());
    }

    /** A back camera without continuous focus or a torch opens with what it has. */
    @Test
    public void cameraWithoutContinuousFocusOrTorchStillOpens() throws Exception {
        JpegCamera.focusModes = "auto";
        JpegCamera.flashModes = "off";
        // The flash is stored as on although this camera lists only "off", so opening must fall
        // back instead of throwing in setParameters.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean("isFlashOn", true);
        MainActivity activity = launch(null);
        assertEquals(80, takePhoto(activity).getHeight());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, JpegCamera.parameters.getFocusMode());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, JpegCamera.parameters.getFlashMode());
    }

    static MotionEvent touch(int action, float... xy) {
        // Takes x, y pairs; pointer i gets id i and the i-th pair.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Precision 1, with no device, source or flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fitsThePhotoByPinchAndDrag() throws Exception {
        MainActivity activity = launch(null);
        takePhoto(activity);
        ImageView view = activity.findViewById(R.id.capturedImage);
        float[] fitted = new float[9];
        view.getImageMatrix().getValues(fitted);
        // Fitting scales the 60-pixel-wide photo to the view's width.
        assertEquals(view.getWidth() / 60f, fitted[Matrix.MSCALE_X], 0.01);

        // Puts pointer index 1 into the action bits for POINTER_DOWN and POINTER_UP.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Fingers 300 px apart, then 600: twice the size about the same focus.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 0, 40, 200, 40));
        // The focus stays at x = 100 throughout, so only the span changes: 200, then 300, then 600
        // px.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -50, 40, 250, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -200, 40, 400, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer1, -200, 40, 400, 40));
        // Pointer 1 lifts first, so pointer 0 remains, and the final UP moves nothing.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -200, 40));
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        assertEquals(2 * fitted[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.01);
        // Scaling by 2 about x = 100 maps x to 100 + 2(x - 100), so an offset t becomes 100 -
        // 2(100 - t).
        assertEquals(100 - 2 * (100 - fitted[Matrix.MTRANS_X]), zoomed[Matrix.MTRANS_X], 0.01);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 30));
        // One finger moving by 10, 20 translates the image by exactly that much.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 50));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 50));
        float[] moved = new float[9];
        view.getImageMatrix().getValues(moved);
        assertEquals(zoomed[Matrix.MTRANS_X] + 10, moved[Matrix.MTRANS_X], 0.01);
        assertEquals(zoomed[Matrix.MTRANS_Y] + 20, moved[Matrix.MTRANS_Y], 0.01);
    }

    /** Taps the text and chooses one of edit / size / colour. */
    static void chooseTextAction(TextView text, int action) {
        // Chooses the action by id, and OK then opens that action's own dialog.
        text.performClick();
        Dialog choice = dialog();
        choice.findViewById(action).performClick();
        tap(choice, R.id.ok);
    }

    @Test
    public void editsAPosterText() throws Exception {
        MainActivity activity = launch(null);
        TextView name = activity.findViewById(R.id.name);

        chooseTextAction(name, R.id.editText);
        ((EditText) dialog().findViewById(R.id.editedText)).setText("BILLY");
        tap(dialog(), R.id.ok);
        assertEquals("BILLY", name.getText().toString());
        chooseTextAction(name, R.id.editText);
        ((EditText) dialog().findViewById(R.id.editedText)).setText("JOE");
        // Cancelling leaves the text set before.
        tap(dialog(), R.id.cancle);
        assertEquals("BILLY", name.getText().toString());

        chooseTextAction(name, R.id.changeSize);
        SeekBar bar = dialog().findViewById(R.id.seekBaarCustom1);
        // A size of 24 shows as progress 76, so the bar runs opposite to the size.
        assertEquals(100 - 24, bar.getProgress());
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        // D-pad steps move the bar by its key increment, a twentieth of 100. Two steps take it
        // from 76 to 66, and the size becomes 100 - 66 = 34.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
        assertEquals(34, name.getTextSize(), 0.01);
        tap(dialog(), R.id.dialogRelativeLayout);

        chooseTextAction(name, R.id.changeColor);
        Dialog picker = dialog();
        assertTrue(picker instanceof ColorPickerDialog);
        // The dialog's content frame holds the palette as its first child.
        ViewGroup palette = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content))
                .getChildAt(0);
        ((ViewGroup) palette.getChildAt(1)).getChildAt(3).performClick();
        // Row 1, child 3 is swatch index 7, which is PALETTE[6], red.
        assertEquals(Color.RED, name.getCurrentTextColor());
        // Choosing a swatch also dismisses the picker.
        assertFalse(picker.isShowing());
    }

    @Test
    public void changesADecoration() throws Exception {
        MainActivity activity = launch(null);
        // Row 5 of the currency picker is the green euro, number 21.
        pick(activity.findViewById(R.id.currencyImage), 5);
        assertEquals(R.drawable.play_euro_green, resourceOf(activity, R.id.currencyImage));
        assertEquals(21, posterData(activity).getCurrencyNumber());
        pick(activity.findViewById(R.id.cashRightImage), 2);
        assertEquals(R.drawable.play_cash_green_left, resourceOf(activity, R.id.cashRightImage));
        assertEquals(8, posterData(activity).getCashRightNumber());
        // Changing the right cash image leaves the left one at its default, 6.
        assertEquals(6, posterData(activity).getCashLeftNumber());
    }

    @Test
    public void imagePickerResetAppliesNothing() throws Exception {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.lockLeftImage).performClick();
        // The picker's own cancel button closes it without a row tap, so nothing changes and the
        // static selection stays -1.
        tap(dialog(), R.id.cancle);
        assertFalse(dialog().isShowing());
        assertEquals(R.drawable.play_lock_brown_left, resourceOf(activity, R.id.lockLeftImage));
        assertEquals(10, posterData(activity).getLockLeftNumber());
        assertEquals(-1, ImageSelection.getSelectedImage());
    }

    /** Flash, front camera (mirrored back), retake and background, from the settings menu. */
    @Test
    public void settingsMenu() throws Exception {
        MainActivity activity = launch(null);
        openCamera(activity);
        // Turning the flash on relabels the button, switches the open camera to torch and stores
        // the choice.
        assertEquals("Flash ON", settings(activity, R.id.flashOnOff).getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, JpegCamera.parameters.getFlashMode());
        assertTrue(AppPrefs.getInstance(activity).getBoolean("isFlashOn"));

        settings(activity, R.id.changeCamera);
        createSurface(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // For the front sensor at 270 degrees, the preview is turned 90.
        assertEquals(90, JpegCamera.displayOrientation);
        activity.findViewById(R.id.surfaceView1).performClick();
        Bitmap photo = photo(activity);
        // The front picture has yellow and green on top, where the back camera gives blue and red.
        assertTrue(colorAt(photo, 0.25, 0.25, YELLOW));
        assertTrue(colorAt(photo, 0.75, 0.25, GREEN));

        // Retake brings the chooser back and hides the photo.
        settings(activity, R.id.reTakePic);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camGalleryLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.capturedImage).getVisibility());

        settings(activity, R.id.changeBg);
        chooseRow(3);
        // The new background loads in the serial background task, so the test waits before reading
        // the colour.
        waitForLoader();
        assertEquals(0xffe0f2f1, backgroundColor(activity));
        // Row 3 of the background picker is background number 4.
        assertEquals(4, posterData(activity).getBackgroundNumber());
    }

    /** The front camera is found by its facing, here id 2; with none, the back camera stays. */
    @Test
    public void switchesToTheCameraThatFacesFront() throws Exception {
        MainActivity activity = launch(null);
        openCamera(activity);
        // Id 1 is now a back camera.
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(2, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        settings(activity, R.id.changeCamera);
        createSurface(activity);
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());

        // Only the back camera is left. Two switches, each with a new surface, must end on id 0.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        settings(activity, R.id.changeCamera);
        createSurface(activity);
        settings(activity, R.id.changeCamera);
        createSurface(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.surfaceView1).performClick();
        // Blue is top-left, as in takesThePhotoWithTheCamera.
        assertTrue(colorAt(photo(activity), 0.25, 0.25, BLUE));
    }

    @Test
    public void savesThePoster() throws Exception {
        // Saving needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch(null);
        takePhoto(activity);
        settings(activity, R.id.saveImage);

        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        View container = activity.findViewById(R.id.container);
        // The poster JPEG is as wide as the container and carries the background colour at its
        // top-right corner.
        File poster = saved("Captures/WantedPosters");
        Bitmap image = BitmapFactory.decodeFile(poster.getPath());
        assertEquals(container.getWidth(), image.getWidth());
        assertTrue(colorAt(image, 0.98, 0.02, 0xfff5deb3));
        String name = poster.getName().replace(".jpg", "");
        assertTrue(name.startsWith("MyWantedP"));
        // A second file with the same name goes to ProfilePics, and the serialized PosterData goes
        // to ImageFileInfo.
        assertEquals(name + ".jpg", saved("System_Data/MW_Poster_Data/ProfilePics").getName());
        PosterData data = savedPosterData();
        assertEquals(name, data.getFileName());
        assertEquals("NAME", data.getNameText().getText());
        // The default texts and colours are stored as shown: name "NAME" at 24 px.
        assertEquals(24, data.getNameText().getSize(), 0.01);
        assertEquals(0xff3c1f11, data.getRewardText().getColor());
        assertEquals(14, data.getWantedNumber());
        assertEquals(1, data.getBackgroundNumber());
    }

    @Test
    public void reopensASavedPoster() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // theme_2 followed by wanted row 1 gives wanted number 15, the green wanted image.
        MainActivity first = launch(new Intent().putExtra("themeKey", R.drawable.theme_2));
        takePhoto(first);
        pick(first.findViewById(R.id.wantedImage), 1);
        chooseTextAction(first.findViewById(R.id.name), R.id.editText);
        ((EditText) dialog().findViewById(R.id.editedText)).setText("JESSE");
        tap(dialog(), R.id.ok);
        settings(first, R.id.saveImage);
        PosterData data = savedPosterData();
        assertEquals(15, data.getWantedNumber());

        // The deserialized PosterData goes back in as the editImage extra.
        MainActivity again = launch(new Intent().putExtra("editImage", data));
        // The photo comes back at the width it was taken, 60.
        assertEquals(60, photo(again).getWidth());
        assertEquals(R.drawable.play_wanted_green, resourceOf(again, R.id.wantedImage));
        TextView name = again.findViewById(R.id.name);
        assertEquals("JESSE", name.getText().toString());
        assertEquals(24, name.getTextSize(), 0.01);
        assertEquals(0xff3c1f11, name.getCurrentTextColor());
        assertEquals(0xfffaebd7, backgroundColor(again));
        settings(again, R.id.saveImage);
        // Saving again keeps the file name, so the folder still holds one file.
        assertEquals(data.getFileName() + ".jpg", saved("Captures/WantedPosters").getName());
    }

    @Test
    public void leavesTheEditor() throws Exception {
        MainActivity activity = launch(null);
        // Back asks first: cancel stays in the editor and OK finishes.
        activity.onBackPressed();
        tap(dialog(), R.id.cancle);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        tap(dialog(), R.id.ok);
        assertTrue(activity.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity edited = launch(null);
        takePhoto(edited);
        // After a photo is taken, the back dialog offers Save and Exit, which saves and finishes.
        edited.onBackPressed();
        tap(dialog(), R.id.saveAndExit);
        assertNotNull(saved("Captures/WantedPosters"));
        assertTrue(edited.isFinishing());
    }

    @Test
    public void saveWithoutSdCardKeepsTheEditsUnsaved() throws Exception {
        // With storage unmounted, the save fails with an error toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity activity = launch(null);
        takePhoto(activity);
        settings(activity, R.id.saveImage);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR.. Please mount SD card"));
        activity.onBackPressed();
        // The save failed, so back still offers Save and Exit.
        assertNotNull(dialog().findViewById(R.id.saveAndExit));
    }
}
