/*
 * Builds a poster on one screen: a subject photo from the camera or from the gallery (through
 * CropActivity) sits in a box framed by decorative images and five text views over a themed
 * background. Dialogs edit the text, size, colour and images, and each edit sets hasEdits. Saving
 * renders the container to a JPEG and serializes a PosterData with the photo under the same name,
 * which a later launch with the "editImage" extra reads back. onCreate binds the views and starts
 * BackgroundLoader. onResume registers a surface callback, and that callback opens the camera once
 * the surface exists. The shared `dialog` field holds whichever dialog is showing at the moment.
 */
package com.alvatra.wantedpostermaker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatra.wantedpostermaker.util.ImageUtils;
import com.alvatra.wantedpostermaker.view.TouchImageView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Implementing ColorPickerDialog.OnColorChangedListener lets the colour picker report back through
 * onTextColorSelected, which recolours whatever currentTxt holds.
 */
public class MainActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {

    /**
     * View.FOCUSED_STATE_SET is protected, so the same state set is spelled out for
     * syncPosterData.
     */
    private static final int[] FOCUSED_STATE_SET = { android.R.attr.state_focused };

    private LinearLayout contentLayout;
    private LinearLayout headerLayout;
    private RelativeLayout surfaceHolderLayout;
    private LinearLayout backgroundLayout = null;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Shows photoBitmap once a picture is taken or cropped. Its visibility is what onBackPressed,
     * the settings save button and the layout listener test to tell whether a photo is present.
     */
    private TouchImageView capturedImage;
    private ImageView wantedImage;
    private ImageView cashRightImage;
    private ImageView cashLeftImage;
    private ImageView lockRightImage;
    private ImageView lockLeftImage;
    private ImageView currencyImage;

    private Camera camera = null;
    private Camera.Parameters cameraParameters = null;
    private Camera.Size previewSize = null;
    private Camera.PictureCallback pictureCallback;
    /**
     * The subject photo. The camera callback, the crop result or loadPosterFromData sets it, and
     * retake, cameraPic and galleryPic recycle it. saveProfilePic compresses it, so it must be
     * non-null when a poster is saved.
     */
    private Bitmap photoBitmap;
    /**
     * The rendered poster from saveImage. It lives only for the length of one save and is recycled
     * on every path out of it.
     */
    private Bitmap captureBitmap;
    /**
     * Reused by every full-screen dialog here. Its click handlers dismiss whatever it holds at
     * click time, so a chained dialog dismisses the current one before it replaces the field.
     */
    private Dialog dialog;
    private TextView deadOrAliveText;
    private TextView nameText;
    private TextView descriptionText;
    private TextView rewardText;
    private TextView rewardMoneyText;
    /**
     * The text view the colour picker targets. showTextColorPicker sets it and onTextColorSelected
     * reads it; it stays null until the first colour pick.
     */
    private View currentTxt = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Width-to-height ratio for the photo box, read from the "astectRatioOfCameraImage" preference
     * in onCreate. The layout listener sets each box width to aspectRatio times its height.
     */
    private float aspectRatio = 0;
    /**
     * Removes itself after one run. Each BackgroundLoader result adds it again, so the box is
     * resized once after every background change.
     */
    private OnLayoutChangeListener layoutChangeListener = null;
    /**
     * Marks unsaved changes. Each edit sets it, and a completed saveImage is the only place that
     * clears it. onBackPressed uses it to choose between the save-or-exit dialog and the plain
     * exit dialog.
     */
    private boolean hasEdits = false;
    /**
     * Set only by the two exit buttons in showExitSaveDialog. exitIfRequested reads it to decide
     * whether to finish after the ad.
     */
    private boolean exitRequested = false;
    /**
     * Holds the serializable poster state. It is a fresh object for a new poster, or the
     * "editImage" extra when editing; the image pickers and theme code write its numbers, and
     * syncPosterData copies the text state into it at save time.
     */
    private PosterData posterData;
    private LinearLayout camGalleryLayout = null;
    /**
     * Written by BackgroundLoader on its worker thread and read on the UI thread in applyResult.
     * onDestroy detaches it from the layout before recycling it.
     */
    private Bitmap backgroundBitmap = null;
    /**
     * The facing of the camera openCamera last opened. rotateCapturedBitmap uses it to decide
     * whether to mirror the photo and which rotation to apply.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Flipped by the change-camera button. openCamera only honours it when the device reports a
     * front camera.
     */
    private boolean useFrontCamera = false;
    private InterstitialAd interstitialAd;
    private RelativeLayout  container;

    /**
     * Chooses the size whose height is closest to h among sizes whose landscape ratio lies within
     * 0.1 of h/w. If none qualifies, the ratio is ignored and the closest height wins. Example:
     * for a 720x1280 surface the target is 1.778, so 1920x1080 (ratio 1.778, diff 200) beats
     * 1280x720 (diff 560), and 640x480 (ratio 1.333) is skipped. A null or empty list yields null.
     */
    private Camera.Size chooseOptimalSize(final List<Camera.Size> parameterSize, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        // The ratio is height over width here, but width over height for each camera size. That
        // way a portrait surface is compared against sizes that are listed landscape.
        double targetRatio = (double) h / w;
        if (parameterSize == null)
            return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;
        for (Camera.Size size : parameterSize) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            final double tempMinDiff = Math.abs(size.height - targetHeight);
            if (tempMinDiff < minDiff) {
                optimalSize = size;
                minDiff = tempMinDiff;
            }
        }
        // This fallback keeps a result for cameras that offer no size near the surface's shape.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : parameterSize) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * The seek bar runs inverted: progress p gives a text size of 100 - p sp. Example: text at 30
     * sp puts the bar at 70; dragging it to 60 sets 40 sp. The size changes live on each move, and
     * a tap on the dialog's root layout closes it.
     */
    private void showTextSizeDialog(final View txtView) {
        dialog = new Dialog(MainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_change_txt_size);
        final seekBaarCustom text_bar = (seekBaarCustom) dialog.findViewById(R.id.seekBaarCustom1);
        final RelativeLayout rl = (RelativeLayout) dialog
                .findViewById(R.id.dialogRelativeLayout);
        // getTextSize is in pixels and the bar works in sp, so the size is converted first, which
        // keeps the start position consistent with the sizes setTextSize(float) applies.
        text_bar.setProgress((int) (100 - ImageUtils
                .pxToSp(getApplicationContext(), ((TextView) txtView).getTextSize())));
        text_bar.setOnProgressChangedListener(new seekBaarCustom.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                Log.d("progress...", progress + "");
                progress = 100 - progress;
                Log.d("Revert Progress...", progress + "");
                ((TextView) txtView).setTextSize(progress);
                ((TextView) txtView).append("");
                hasEdits = true;
            }
        });
        rl.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lists imgArray through an ImageSelection adapter with iconArray as thumbnails, and applies
     * the pick when the dialog is cancelled. The static ImageSelection selection is -1 when
     * nothing was chosen. parentView picks the target: an ImageView gets the resource and the
     * posterData field named by arrayName, and a LinearLayout is treated as the background. The
     * reset button only dismisses, and dismissing does not fire the cancel listener, so it leaves
     * the poster as it was.
     */
    private void showImagePicker(final View parentView, final int imgArray[], int iconArray[],
            final String arrayName) {
        dialog = new Dialog(MainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_image_picker);
        TextView heading = (TextView) dialog.findViewById(R.id.dialogHead);
        if (parentView instanceof LinearLayout) {
            heading.setText("Select Background..");
        }
        Button reset = (Button) dialog.findViewById(R.id.cancle);
        ListView listView = (ListView) dialog.findViewById(R.id.listView1);
        ImageSelection imageSelection = new ImageSelection(getApplicationContext(),
                R.layout.dialog_image_picker, imgArray, iconArray, dialog);
        listView.setAdapter(imageSelection);
        reset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The listener is added after show(); it is still in place for any later cancel of this
        // dialog.
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (ImageSelection.getSelectedImage() != -1) {
                    if (parentView instanceof ImageView) {
                        ((ImageView) parentView).setImageResource(ImageSelection.getSelectedImage());
                        // An arrayName that matches none of these still sets the image but records
                        // no number in posterData.
                        if (arrayName.equals("currency")) {
                            posterData.setCurrencyNumber(
                                    ImageUtils.getPosterNumber(ImageSelection.getSelectedImage()));
                        } else if (arrayName.equals("lockLeft")) {
                            posterData.setLockLeftNumber(
                                    ImageUtils.getPosterNumber(ImageSelection.getSelectedImage()));
                        } else if (arrayName.equals("lockRight")) {
                            posterData.setLockRightNumber(
                                    ImageUtils.getPosterNumber(ImageSelection.getSelectedImage()));
                        } else if (arrayName.equals("cashLeft")) {
                            posterData.setCashLeftNumber(
                                    ImageUtils.getPosterNumber(ImageSelection.getSelectedImage()));
                        } else if (arrayName.equals("cashRight")) {
                            posterData.setCashRightNumber(
                                    ImageUtils.getPosterNumber(ImageSelection.getSelectedImage()));
                        } else if (arrayName.equals("wanted")) {
                            posterData.setWantedNumber(
                                    ImageUtils.getPosterNumber(ImageSelection.getSelectedImage()));
                        }
                    } else if (parentView instanceof LinearLayout) {
                        // The background bitmap is decoded off the UI thread by BackgroundLoader
                        // mode 4, while its number is stored in posterData at once.
                        int backgroundResource = ImageSelection.getSelectedImage();
                        new BackgroundLoader().execute(4, backgroundResource);
                        posterData.setBackgroundNumber(ImageUtils.getPosterNumber(backgroundResource));
                    }
                    // Resetting the static selection keeps this pick from being applied again by
                    // the next picker.
                    ImageSelection.setSelectedImage(-1);
                    hasEdits = true;
                }
            }
        });
    }

    /**
     * The order matters: the file name goes into posterData before it is serialized, the photo is
     * written to ProfilePics, and the live text state is copied in last. Each write prints and
     * swallows its own exceptions, so the caller cannot tell whether this step succeeded.
     */
    private void savePosterData(final String filePath) {
        posterData.setFileName(filePath);
        saveProfilePic(filePath);
        syncPosterData();

        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        // The serialized PosterData goes in its own directory, under the same base name as the
        // poster JPEG and the profile photo.
        File file = new File(extStorageDirectory + "/System_Data/MW_Poster_Data/ImageFileInfo");
        if (!file.exists())
            file.mkdirs();
        file = new File(file, filePath + ".jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The try closes the stream when writing fails too.
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                new FileOutputStream(file))) {
            objectOutputStream.writeObject(posterData);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id of the first camera that faces the given way, or -1 when the device has none.
     */
    private int getCameraId(final int cameraFacing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == cameraFacing)
                return id;
        }
        return -1;
    }

    /**
     * Computes the preview rotation for setDisplayOrientation from the sensor mounting angle and
     * the display rotation. Example: a back camera at 90 with rotation 0 gives (90 - 0 + 360) %
     * 360 = 90. A front camera at 270 gives (270 + 0) % 360 = 270, which the mirror step turns
     * into (360 - 270) % 360 = 90.
     */
    private int getDisplayOrientation(final int cameraType) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(cameraType), cameraInfo);
        Display display = getWindowManager().getDefaultDisplay();
        int degree = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;

            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                break;
        }

        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degree) % 360;
            // compensate the mirror of the front camera
            result = (360 - result) % 360;
        } else {
            // Adding 360 before the modulo keeps the result non-negative when the display rotation
            // exceeds the sensor angle, for example 0 - 90 + 360 = 270.
            result = (cameraInfo.orientation - degree);
            result = (result + 360) % 360;
        }
        Log.d("Degree....", result + "");
        return result;
    }

    @Override
    public void onTextColorSelected(final int color) {
        // A colour reported before any text view was chosen is ignored.
        if (currentTxt != null) {
            ((TextView) currentTxt).setTextColor(color);
            hasEdits = true;
        }
    }

    private void showTextColorPicker(final View txtView) {
        currentTxt = txtView;
        // Passing this activity as the listener routes the chosen colour to onTextColorSelected;
        // currentTxt is set first so the callback knows which view to colour.
        ColorPickerDialog cd = new ColorPickerDialog(MainActivity.this, MainActivity.this, -1,
                "Pick Text Color ..");
        cd.show();
    }

    /**
     * Writes photoBitmap as a quality-100 JPEG to ProfilePics under the poster's name.
     * loadPosterFromData decodes the photo back from that path when the poster is edited again.
     */
    private void saveProfilePic(final String fileName) {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File file = new File(extStorageDirectory, "/System_Data/MW_Poster_Data/ProfilePics");
        if (!file.exists())
            file.mkdirs();
        file = new File(file, fileName + ".jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the rotation that makes a captured JPEG upright. Unlike getDisplayOrientation it
     * has no mirror step for the front camera, because rotateCapturedBitmap mirrors separately.
     * Example: a front camera at 270 with rotation 0 gives 270; a back camera at 90 gives (90 +
     * 360) % 360 = 90.
     */
    private int getPictureRotation(final int cameraType) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(cameraType), cameraInfo);
        Display display = getWindowManager().getDefaultDisplay();
        int degree = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;

            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                break;
        }

        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degree);
        } else {
            result = (cameraInfo.orientation - degree);
            result = (result + 360);
        }
        result = result % 360;
        Log.d("Degree....", result + "");
        return result;
    }

    /**
     * Loads one interstitial ad at creation. Of the listener's callbacks only dismissal acts, by
     * finishing the activity when an exit was requested; a failed load just leaves isAdLoaded
     * false for showAdThenExit.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.facebook_interstitial_work_id));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                exitIfRequested();
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
    }

    /**
     * Edits a text view's content in a copy. OK writes the edit back and marks the poster edited,
     * while cancel discards it.
     */
    private void showEditTextDialog(final View txtView) {
        dialog = new Dialog(MainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_edit_text);
        final EditText editText = (EditText) dialog.findViewById(R.id.editedText);
        editText.setText(((TextView) txtView).getText());
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button cancel = (Button) dialog.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) txtView).setText(editText.getText());
                dialog.dismiss();
                hasEdits = true;
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * exitRequested is set only by the exit-save dialog; other callers of showAdThenExit leave
     * the activity open.
     */
    private void exitIfRequested() {
        if (exitRequested)
            finish();
    }

    /**
     * Runs on BackgroundLoader's worker thread. It maps theme_1..theme_5 to bg_1..bg_5, decodes
     * that background and records its number, but touches no views. An unknown theme returns
     * before either happens, so backgroundBitmap and the stored number stay as they were.
     */
    private void setBackgroundTheme(int imageResource) {
        int imageResourceId = -1;
        if (imageResource == R.drawable.theme_1) {
            imageResourceId = R.drawable.bg_1;
        } else if (imageResource == R.drawable.theme_2) {
            imageResourceId = R.drawable.bg_2;
        } else if (imageResource == R.drawable.theme_3) {
            imageResourceId = R.drawable.bg_3;
        } else if (imageResource == R.drawable.theme_4) {
            imageResourceId = R.drawable.bg_4;
        } else if (imageResource == R.drawable.theme_5) {
            imageResourceId = R.drawable.bg_5;
        } else {
            return;
        }
        backgroundBitmap = loadBackgroundBitmap(imageResourceId);
        posterData.setBackgroundNumber(ImageUtils.getPosterNumber(imageResourceId));
    }

    /**
     * The given view is hidden during the capture so it does not appear in the saved image. The
     * drawing cache is copied with createBitmap before caching is disabled, since disabling frees
     * it. An edited poster reuses its file name and so overwrites; a new one gets "MyWantedP" plus
     * the current time in ms. The two write failures return early; every other path ends by
     * recycling the capture. Only a completed save clears hasEdits.
     */
    private void saveImage(View view) {
        view.setVisibility(View.INVISIBLE);
        container.setDrawingCacheEnabled(true);
        // The drawing cache covers the whole container, so every view inside it, apart from the
        // one just hidden, ends up in the saved JPEG.
        captureBitmap = Bitmap.createBitmap(container.getDrawingCache());
        container.setDrawingCacheEnabled(false);
        view.setVisibility(View.VISIBLE);
        String fileName;
        // An edit launch has a PosterData extra, so its file name is reused and the earlier JPEG
        // and data files are overwritten.
        if (getIntent().getSerializableExtra("editImage") != null)
            fileName = posterData.getFileName();
        else
            fileName = "MyWantedP" + System.currentTimeMillis();
        // With no mounted external storage nothing is written and hasEdits stays set, though the
        // capture is still recycled at the end.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(),
                    "ERROR.. Please mount SD card or disconnect from PC", Toast.LENGTH_LONG)
                    .show();
        } else {
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File file = new File(extStorageDirectory + "/Captures/WantedPosters");
            if (!file.exists())
                file.mkdirs();
            file = new File(file, fileName + ".jpg");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (captureBitmap != null) {
                        captureBitmap.recycle();
                        captureBitmap = null;
                    }
                    Toast.makeText(getApplicationContext(),
                            "ERROR.. Save Failed in SD createNewFile " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            OutputStream outputStream;
            try {
                outputStream = new FileOutputStream(file);
                captureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                // The data files are written only after the poster JPEG succeeds, and under the
                // same name, which is how an edited poster is found again.
                savePosterData(fileName);
                // Scanning registers the new JPEG with the media store so gallery apps can list
                // it; the completion callback does nothing.
                MediaScannerConnection.scanFile(this, new String[] {
                        file.toString()
                }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();
                hasEdits = false;
            } catch (Exception e) {
                e.printStackTrace();
                if (captureBitmap != null) {
                    captureBitmap.recycle();
                    captureBitmap = null;
                }
                Toast.makeText(getApplicationContext(),
                        "ERROR.. Save Failed in SD while writing file to memory " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (captureBitmap != null) {
            captureBitmap.recycle();
            captureBitmap = null;
        }
    }

    /**
     * Only configures a new camera when none is open; the preview display is reattached on every
     * call. The front camera gets orientation only; without one, the back camera opens. The back
     * camera also gets continuous focus where it has it, and a flash mode taken from the
     * "isFlashOn" preference, the torch only where it has one. Preview and picture sizes are both
     * matched to the surface view, so it must already be laid out. If attaching the holder fails,
     * the camera is released and left null.
     */
    private void openCamera() {
        if (camera == null) {
            Log.d("Camera open .......", "Camera open .......");
            int frontCameraId = getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            // A device without a front camera keeps the back one.
            if (useFrontCamera && frontCameraId != -1) {
                camera = Camera.open(frontCameraId);
                cameraParameters = camera.getParameters();
                camera.setDisplayOrientation(getDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT));
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
                // setParameters refuses a focus or flash mode that the camera doesn't list.
                if (cameraParameters.getSupportedFocusModes()
                        .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                List<String> flashModes = cameraParameters.getSupportedFlashModes();
                if (AppPrefs.getInstance(getApplicationContext()).getBoolean("isFlashOn")
                        && flashModes != null
                        && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setDisplayOrientation(getDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK));
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            // Sizing is taken from the surface view's current width and height, which is why
            // openCamera runs from surfaceCreated after layout.
            previewSize = chooseOptimalSize(cameraParameters.getSupportedPreviewSizes(),
                    surfaceView.getWidth(), surfaceView.getHeight());
            Log.d("DEBUG", "New Size : " + previewSize.width + "  " + previewSize.height);
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            // previewSize is reused here, so after this call it holds the chosen picture size, not
            // the preview size.
            previewSize = chooseOptimalSize(cameraParameters.getSupportedPictureSizes(),
                    surfaceView.getWidth(), surfaceView.getHeight());
            cameraParameters.setPictureSize(previewSize.width, previewSize.height);
            camera.setParameters(cameraParameters);
        }
        try {
            // Attaching the holder happens even for an already open camera, so a recreated surface
            // gets the live camera. surfaceChanged then starts the preview.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
            camera.release();
            camera = null;
        }
    }

    /**
     * Runs on the UI thread from applyResult. It sets the background padding and a text colour for
     * the theme, and the colour also selects the decorative image set. theme_1, theme_2 and
     * theme_5 use 0xff3c1f11; theme_3 and theme_4 use 0xff062827. Example: theme_3 gets the
     * 20/40/20/40 dp padding of the bg_3 branch and colour 0xff062827, so applyTextColor picks the
     * play_*_green drawables. An unknown theme changes nothing.
     */
    private void applyTheme(int imageResource) {
        int imageResourceId;
        if (imageResource == R.drawable.theme_1) {
            imageResourceId = R.drawable.bg_1;
        } else if (imageResource == R.drawable.theme_2) {
            imageResourceId = R.drawable.bg_2;
        } else if (imageResource == R.drawable.theme_3) {
            setBackgroundPadding(R.drawable.bg_3);
            applyTextColor(0xff062827);
            return;
        } else if (imageResource == R.drawable.theme_4) {
            setBackgroundPadding(R.drawable.bg_4);
            applyTextColor(0xff062827);
            return;
        } else if (imageResource == R.drawable.theme_5) {
            imageResourceId = R.drawable.bg_5;
        } else {
            return;
        }
        setBackgroundPadding(imageResourceId);
        applyTextColor(0xff3c1f11);
    }

    /**
     * Rebuilds an edited poster from posterData. It hides the camera views and shows the photo
     * decoded from the ProfilePics file that saveProfilePic wrote. Each image is restored through
     * ImageUtils.getPosterResource from its stored number.
     */
    private void loadPosterFromData() {
        surfaceView.setVisibility(View.GONE);
        camGalleryLayout.setVisibility(View.GONE);
        capturedImage.setVisibility(View.VISIBLE);
        photoBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                .toString() + "/System_Data/MW_Poster_Data/ProfilePics/"
                + posterData.getFileName() + ".jpg");
        capturedImage.setImageBitmap(photoBitmap);
        wantedImage.setImageResource(ImageUtils.getPosterResource(posterData.getWantedNumber()));
        lockLeftImage.setImageResource(ImageUtils.getPosterResource(posterData.getLockLeftNumber()));
        lockRightImage.setImageResource(ImageUtils.getPosterResource(posterData.getLockRightNumber()));
        cashLeftImage.setImageResource(ImageUtils.getPosterResource(posterData.getCashLeftNumber()));
        cashRightImage.setImageResource(ImageUtils.getPosterResource(posterData.getCashRightNumber()));
        currencyImage.setImageResource(ImageUtils.getPosterResource(posterData.getCurrencyNumber()));
        deadOrAliveText.setText(posterData.getDeadOrAliveText().getText());
        // syncPosterData stores getTextSize, which is in pixels, while setTextSize(float) takes
        // sp, so each size is converted back here; otherwise text would grow by the density factor
        // on each edit.
        deadOrAliveText.setTextSize(ImageUtils.pxToSp(getApplicationContext(),
                posterData.getDeadOrAliveText().getSize()));
        deadOrAliveText.setTextColor(posterData.getDeadOrAliveText().getColor());
        nameText.setText(posterData.getNameText().getText());
        nameText.setTextSize(ImageUtils.pxToSp(getApplicationContext(),
                posterData.getNameText().getSize()));
        nameText.setTextColor(posterData.getNameText().getColor());
        descriptionText.setText(posterData.getDescriptionText().getText());
        descriptionText.setTextSize(ImageUtils.pxToSp(getApplicationContext(),
                posterData.getDescriptionText().getSize()));
        descriptionText.setTextColor(posterData.getDescriptionText().getColor());
        rewardText.setText(posterData.getRewardText().getText());
        rewardText.setTextSize(ImageUtils.pxToSp(getApplicationContext(),
                posterData.getRewardText().getSize()));
        rewardText.setTextColor(posterData.getRewardText().getColor());
        rewardMoneyText.setText(posterData.getRewardMoneyText().getText());
        rewardMoneyText.setTextSize(ImageUtils.pxToSp(getApplicationContext(),
                posterData.getRewardMoneyText().getSize()));
        rewardMoneyText.setTextColor(posterData.getRewardMoneyText().getColor());
    }

    /**
     * Sets all five text views to colorCode and swaps the six decorative images to the matching
     * set, writing a fixed number for each into posterData. 0xff3c1f11 selects the play_*_brown
     * drawables and any other value the play_*_green ones.
     */
    private void applyTextColor(int colorCode) {
        deadOrAliveText.setTextColor(colorCode);
        nameText.setTextColor(colorCode);
        descriptionText.setTextColor(colorCode);
        rewardText.setTextColor(colorCode);
        rewardMoneyText.setTextColor(colorCode);
        if (colorCode == 0xff3c1f11) {
            wantedImage.setImageResource(R.drawable.play_wanted_brown);
            posterData.setWantedNumber(14);
            lockLeftImage.setImageResource(R.drawable.play_lock_brown_left);
            posterData.setLockLeftNumber(10);
            lockRightImage.setImageResource(R.drawable.play_lock_brown_right);
            posterData.setLockRightNumber(11);
            cashLeftImage.setImageResource(R.drawable.play_cash_brown_left);
            posterData.setCashLeftNumber(6);
            cashRightImage.setImageResource(R.drawable.play_cash_brown_right);
            posterData.setCashRightNumber(7);
            currencyImage.setImageResource(R.drawable.play_dollor_brown);
            posterData.setCurrencyNumber(18);
        } else {
            wantedImage.setImageResource(R.drawable.play_wanted_green);
            posterData.setWantedNumber(15);
            lockLeftImage.setImageResource(R.drawable.play_lock_green_left);
            posterData.setLockLeftNumber(12);
            lockRightImage.setImageResource(R.drawable.play_lock_green_right);
            posterData.setLockRightNumber(13);
            cashLeftImage.setImageResource(R.drawable.play_cash_green_left);
            posterData.setCashLeftNumber(8);
            cashRightImage.setImageResource(R.drawable.play_cash_green_right);
            posterData.setCashRightNumber(9);
            currencyImage.setImageResource(R.drawable.play_dollor_green);
            posterData.setCurrencyNumber(19);
        }
    }

    /**
     * Three choices: save then exit, exit without saving, or stay. Both exit paths set
     * exitRequested before calling showAdThenExit, because with no ad loaded it checks the flag at
     * once.
     */
    private void showExitSaveDialog() {
        dialog = new Dialog(MainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_exit_saving_img);
        Button saveAndExit = (Button) dialog.findViewById(R.id.saveAndExit);
        Button exitOnly = (Button) dialog.findViewById(R.id.exitOnly);
        Button cancle = (Button) dialog.findViewById(R.id.cancle);
        saveAndExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The settings button is hidden during the capture, so it does not appear in the
                // saved poster.
                View view = findViewById(R.id.settings);
                saveImage(view);
                exitRequested = true;
                showAdThenExit();
            }
        });
        exitOnly.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                exitRequested = true;
                showAdThenExit();
            }
        });
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * bg_1 and bg_5 get 25/45/25/40 dp content padding and 30 dp side padding on the header. Every
     * other id, including an unknown one, gets 20/40/20/40 dp and no header padding.
     */
    private void setBackgroundPadding(int imageResource) {
        if (imageResource == R.drawable.bg_1 || imageResource == R.drawable.bg_5) {
            contentLayout.setPadding(ImageUtils.dpToPx(getApplicationContext(), 25),
                    ImageUtils.dpToPx(getApplicationContext(), 45),
                    ImageUtils.dpToPx(getApplicationContext(), 25),
                    ImageUtils.dpToPx(getApplicationContext(), 40));
            headerLayout.setPadding(ImageUtils.dpToPx(getApplicationContext(), 30), 0,
                    ImageUtils.dpToPx(getApplicationContext(), 30), 0);
        } else {
            contentLayout.setPadding(ImageUtils.dpToPx(getApplicationContext(), 20),
                    ImageUtils.dpToPx(getApplicationContext(), 40),
                    ImageUtils.dpToPx(getApplicationContext(), 20),
                    ImageUtils.dpToPx(getApplicationContext(), 40));
            headerLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Confirms leaving when there is nothing unsaved to lose; OK finishes the activity without a
     * save.
     */
    private void showExitDialog() {
        dialog = new Dialog(MainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_exit);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button cancle = (Button) dialog.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns a fresh callback that ties the camera's life to the surface: created opens it,
     * changed starts the preview, and destroyed stops and releases it. onResume and the camera
     * switch each register one before making the surface visible.
     */
    private SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                Log.d("Surface changed.....", "Surface changed.....");
                // The camera can be null here when openCamera failed to attach the holder.
                if (camera != null) {
                    camera.startPreview();
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.d("Surface created.....", "Surface created.....");
                openCamera();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                Log.d("Surface destroyed.....", "Surface destroyed.....");
                // Releasing here lets the next surfaceCreated open a camera again, since
                // openCamera only configures a new one when the field is null.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        };
    }

    /**
     * Copies the live text views into posterData before serialization. Colour is the focused-state
     * colour with black as the fallback, the text is turned into a plain String by concatenation,
     * and size is in pixels as getTextSize reports it. loadPosterFromData reverses each of these.
     */
    private void syncPosterData() {
        posterData.getDeadOrAliveText().setColor(
                deadOrAliveText.getTextColors().getColorForState(
                        FOCUSED_STATE_SET, Color.BLACK));
        posterData.getDeadOrAliveText().setText("" + deadOrAliveText.getText());
        posterData.getDeadOrAliveText().setSize(deadOrAliveText.getTextSize());
        posterData.getNameText().setColor(
                nameText.getTextColors().getColorForState(FOCUSED_STATE_SET,
                        Color.BLACK));
        posterData.getNameText().setText("" + nameText.getText());
        posterData.getNameText().setSize(nameText.getTextSize());
        posterData.getDescriptionText().setColor(
                descriptionText.getTextColors().getColorForState(
                        FOCUSED_STATE_SET, Color.BLACK));
        posterData.getDescriptionText().setText("" + descriptionText.getText());
        posterData.getDescriptionText().setSize(descriptionText.getTextSize());
        posterData.getRewardText().setColor(
                rewardText.getTextColors().getColorForState(FOCUSED_STATE_SET,
                        Color.BLACK));
        posterData.getRewardText().setText("" + rewardText.getText());
        posterData.getRewardText().setSize(rewardText.getTextSize());
        posterData.getRewardMoneyText().setColor(
                rewardMoneyText.getTextColors().getColorForState(
                        FOCUSED_STATE_SET, Color.BLACK));
        posterData.getRewardMoneyText().setText("" + rewardMoneyText.getText());
        posterData.getRewardMoneyText().setSize(rewardMoneyText.getTextSize());
    }

    /**
     * Passing backgroundLayout, a LinearLayout, sends showImagePicker down its background branch,
     * which also retitles the dialog. That branch ignores arrayName, and it is the only picker
     * with separate icon thumbnails.
     */
    private void showBackgroundPicker() {
        int imgArray[] = new int[] {
                R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5
        };
        int iconArray[] = new int[] {
                R.drawable.bg_1_icon, R.drawable.bg_2_icon, R.drawable.bg_3_icon,
                R.drawable.bg_4_icon, R.drawable.bg_5_icon
        };
        showImagePicker(backgroundLayout, imgArray, iconArray, "");
    }

    /**
     * Decodes a downsampled copy sized for the screen dimensions captured in onCreate. It is
     * called from BackgroundLoader's worker thread.
     */
    public Bitmap loadBackgroundBitmap(Integer imageResource) {
        return ImageUtils.decodeSampledResource(getResources(),
                imageResource, screenWidth, screenHeight);
    }

    /**
     * If no ad is ready, the exit check runs directly; otherwise it runs when the ad is dismissed.
     * The activity finishes only if exitRequested is set, so the settings menu's save shows the ad
     * but stays open.
     */
    public void showAdThenExit() {
        // The settings save button calls this without setting exitRequested, so the activity stays
        // open after the ad or at once when no ad is ready.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        } else {
            exitIfRequested();
        }
    }

    /**
     * Builds a matrix that rotates by getPictureRotation and, for the front camera, then mirrors
     * horizontally. preRotate puts the rotation ahead of the flip when points are mapped. Example:
     * a front camera at 270 rotates the image 270 degrees and then flips it left to right.
     * createBitmap returns a new bitmap that replaces photoBitmap.
     */
    protected void rotateCapturedBitmap() {
        if (photoBitmap != null) {
            Matrix matrix = new Matrix();
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Matrix horizontalFlip = new Matrix();
                // A scale of -1 on x and 1 on y: a left-right mirror that undoes the front
                // camera's mirrored view.
                float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
                horizontalFlip.setValues(mirrorY);
                matrix.postConcat(horizontalFlip);
            }
            matrix.preRotate(getPictureRotation(cameraFacing));
            photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(),
                    photoBitmap.getHeight(), matrix, false);
        }
    }

    /**
     * Making the surface visible creates it, and the callback registered in onResume then opens
     * the camera. Any earlier photo is recycled first, so the poster holds no photo until a new
     * one is taken.
     */
    public void cameraPic(View view) {
        camGalleryLayout.setVisibility(View.GONE);
        capturedImage.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        Toast.makeText(getApplicationContext(), "Touch on camera view to take picture",
                Toast.LENGTH_LONG).show();
    }

    public void cashImage(View view) {
        int imgArray[] = new int[] {
                R.drawable.play_cash_brown_left, R.drawable.play_cash_brown_right,
                R.drawable.play_cash_green_left, R.drawable.play_cash_green_right
        };
        String arrayName = "";
        // Any view other than the left cash image is treated as the right one.
        if (view.getId() == cashLeftImage.getId()) {
            arrayName = "cashLeft";
        } else {
            arrayName = "cashRight";
        }
        showImagePicker(view, imgArray, imgArray, arrayName);
    }

    public void currencyImages(View view) {
        int imgArray[] = new int[] {
                R.drawable.play_curr_brown, R.drawable.play_curr_green,
                R.drawable.play_dollor_brown, R.drawable.play_dollor_green,
                R.drawable.play_euro_brown, R.drawable.play_euro_green,
                R.drawable.play_rupee_brown, R.drawable.play_rupee_green,
                R.drawable.play_yen_brown, R.drawable.play_yen_green
        };
        showImagePicker(view, imgArray, imgArray, "currency");
    }

    /**
     * Handles taps on a text view. The radio choice leads to the text, size or colour editor for
     * that view, and each branch dismisses this dialog before the next one replaces the shared
     * `dialog` field. OK with nothing checked does nothing.
     */
    public void editText(View view) {
        dialog = new Dialog(MainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_change_txt_prop);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button cancle = (Button) dialog.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.editText) {
                    dialog.dismiss();
                    showEditTextDialog(view);
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.changeSize) {
                    dialog.dismiss();
                    showTextSizeDialog(view);
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.changeColor) {
                    dialog.dismiss();
                    showTextColorPicker(view);
                }
            }
        });
        cancle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void galleryPic(View view) {
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        // The photo is recycled before the picker opens, so cancelling the pick leaves no photo.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Request code 100 starts the gallery-then-crop sequence in onActivityResult; with no
            // app to handle the intent nothing starts.
            startActivityForResult(intent, 100);
        }
    }

    public void lockImages(View view) {
        int imgArray[] = new int[] {
                R.drawable.play_lock_brown_left, R.drawable.play_lock_brown_right,
                R.drawable.play_lock_green_left, R.drawable.play_lock_green_right
        };
        String arrayName = "";
        if (view.getId() == lockLeftImage.getId()) {
            arrayName = "lockLeft";
        } else {
            arrayName = "lockRight";
        }
        showImagePicker(view, imgArray, imgArray, arrayName);
    }

    /**
     * Two steps share this handler. Code 100 carries the picked image URI into CropActivity under
     * code 101, and code 101 shows the cropped bitmap that CropActivity left in its static field.
     * Results other than RESULT_OK are ignored at both steps.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                Uri imageUri = data.getData();
                Intent intent = new Intent(MainActivity.this, CropActivity.class);
                if (imageUri != null) {
                    intent.putExtra("image_uri", imageUri);
                    startActivityForResult(intent, 101);
                }
            } else if (requestCode == 101) {
                photoBitmap = CropActivity.croppedBitmap;
                surfaceView.setVisibility(View.GONE);
                camGalleryLayout.setVisibility(View.GONE);
                // The surface view becomes clickable again after takePicture disabled the clicked
                // view.
                surfaceView.setClickable(true);
                capturedImage.setVisibility(View.VISIBLE);
                capturedImage.setImageBitmap(photoBitmap);
                hasEdits = true;
                Toast.makeText(this, "Adjust image with pinch zoom and move the image.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only a shown photo with unsaved edits offers saving; every other case asks just to
        // confirm the exit.
        if (capturedImage.getVisibility() == View.VISIBLE) {
            if (hasEdits) {
                showExitSaveDialog();
            } else {
                showExitDialog();
            }
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen and keep-screen-on are applied before setContentView, and
        // requestWindowFeature must precede setContentView or the framework throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // With the screen locked to portrait, the orientation maths in getDisplayOrientation and
        // chooseOptimalSize works from this layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        loadInterstitialAd();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The screen size bounds background decoding in loadBackgroundBitmap.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d("onCreate......", "onCreate......");
        backgroundLayout = (LinearLayout) findViewById(R.id.backgroundImageMain);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        surfaceHolderLayout = (RelativeLayout) findViewById(R.id.surfaceHolderLayout);
        container = (RelativeLayout) findViewById(R.id.container);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        capturedImage = (TouchImageView) findViewById(R.id.capturedImage);
        deadOrAliveText = (TextView) findViewById(R.id.deadOrAlive);
        nameText = (TextView) findViewById(R.id.name);
        descriptionText = (TextView) findViewById(R.id.description);
        rewardText = (TextView) findViewById(R.id.rewardTxt);
        rewardMoneyText = (TextView) findViewById(R.id.rewardMoneyTxt);
        wantedImage = (ImageView) findViewById(R.id.wantedImage);
        lockLeftImage = (ImageView) findViewById(R.id.lockLeftImage);
        lockRightImage = (ImageView) findViewById(R.id.lockRightImage);
        cashLeftImage = (ImageView) findViewById(R.id.cashLeftImage);
        cashRightImage = (ImageView) findViewById(R.id.cashRightImage);
        currencyImage = (ImageView) findViewById(R.id.currencyImage);
        camGalleryLayout = (LinearLayout) findViewById(R.id.camGalleryLayout);
        aspectRatio = AppPrefs.getInstance(getApplicationContext()).getFloat(
                "astectRatioOfCameraImage");
        layoutChangeListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Sizes all three stacked boxes from the height of the visible one. Example:
                // aspectRatio 0.75 and a 800 px box give 600x800 for each. When none is visible,
                // the height is 0 and all three collapse.
                int boxHeight = 0;
                if (capturedImage.getVisibility() == View.VISIBLE) {
                    boxHeight = capturedImage.getHeight();
                } else if (camGalleryLayout.getVisibility() == View.VISIBLE) {
                    boxHeight = camGalleryLayout.getHeight();
                } else if (surfaceView.getVisibility() == View.VISIBLE) {
                    boxHeight = surfaceView.getHeight();
                }
                surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
                        (int) (aspectRatio * boxHeight), boxHeight));
                camGalleryLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                        (int) (aspectRatio * boxHeight), boxHeight));
                capturedImage.setLayoutParams(new RelativeLayout.LayoutParams(
                        (int) (aspectRatio * boxHeight), boxHeight));
                // The listener removes itself so that its own setLayoutParams calls, which trigger
                // another layout, do not run it again.
                surfaceHolderLayout.removeOnLayoutChangeListener(layoutChangeListener);
            }
        };
        // The one asset font is shared by all five text views.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts.ttf");
        rewardText.setTypeface(tf);
        rewardMoneyText.setTypeface(tf);
        deadOrAliveText.setTypeface(tf);
        nameText.setTypeface(tf);
        descriptionText.setTypeface(tf);
        // Edit mode loads the saved background in mode 4 and restores the rest of the poster at
        // once on the UI thread. A new poster builds its background from the launching theme in
        // mode 3.
        if (getIntent().getSerializableExtra("editImage") != null) {
            posterData = (PosterData) getIntent().getSerializableExtra("editImage");
            new BackgroundLoader().execute(4,
                    ImageUtils.getPosterResource(posterData.getBackgroundNumber()));
            loadPosterFromData();
        } else {
            posterData = new PosterData();
            new BackgroundLoader().execute(3);
        }
        // The holder is taken once; onResume and the camera switch register their surface
        // callbacks on it.
        if (surfaceHolder == null)
            surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, final Camera camera) {
                // The decode target is the size of whichever box is visible, and it stays 0x0 if
                // none is.
                int width = 0;
                int height = 0;
                if (surfaceView.getVisibility() == View.VISIBLE) {
                    width = surfaceView.getWidth();
                    height = surfaceView.getHeight();
                } else if (camGalleryLayout.getVisibility() == View.VISIBLE) {
                    width = camGalleryLayout.getWidth();
                    height = camGalleryLayout.getHeight();
                } else if (capturedImage.getVisibility() == View.VISIBLE) {
                    width = capturedImage.getWidth();
                    height = capturedImage.getHeight();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only pass returns no pixels and only fills the image dimensions, from
                // which calculateSampleSize picks the downsampling. The second pass then decodes
                // at that reduced size.
                options.inJustDecodeBounds = true;
                photoBitmap = BitmapFactory
                        .decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = ImageUtils.calculateSampleSize(
                        options, width, height);
                options.inJustDecodeBounds = false;
                photoBitmap = BitmapFactory
                        .decodeByteArray(data, 0, data.length, options);
                Log.d("DEBUG", "Image Size : " + photoBitmap.getWidth() + "  "
                        + photoBitmap.getHeight());
                rotateCapturedBitmap();
                surfaceView.setVisibility(View.GONE);
                camGalleryLayout.setVisibility(View.GONE);
                // The capture swaps the preview for the photo box and makes the surface view
                // clickable again for the next capture.
                surfaceView.setClickable(true);
                capturedImage.setVisibility(View.VISIBLE);
                capturedImage.setImageBitmap(photoBitmap);
                hasEdits = true;
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy......", "onDestroy......");
        // The camera is released before the bitmaps are recycled, and the background is detached
        // from the layout before its bitmap is recycled, so no view is left drawing a recycled
        // bitmap.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        if (captureBitmap != null) {
            captureBitmap.recycle();
            captureBitmap = null;
        }
        // setBackground exists only from Jelly Bean, so older versions take the older setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            backgroundLayout.setBackgroundDrawable(null);
        } else {
            backgroundLayout.setBackground(null);
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps, and the callback registered again in
        // onResume reopens it.
        if (camera != null) {
            Log.d("Camera released .......", "Camera released .......");
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume......", "onResume......");
        // Toggling a visible surface to GONE and back makes it recreate itself, so surfaceCreated
        // fires and reopens the camera. If the surface is hidden, the callback is only registered
        // for a later cameraPic.
        if (surfaceView.getVisibility() == View.VISIBLE) {
            surfaceView.setVisibility(View.GONE);
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            surfaceHolder.addCallback(createSurfaceCallback());
            surfaceView.setVisibility(View.VISIBLE);
        } else {
            surfaceHolder.addCallback(createSurfaceCallback());
        }
    }

    /**
     * Opens a drop-down popup anchored to the settings view. Its buttons retake the photo, toggle
     * the flash, switch cameras, change the background and save. The anchor view is also the view
     * saveImage hides during capture.
     */
    public void settings(final View view) {
        final PopupWindow popup = new PopupWindow(this);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        final View popupView = layoutInflater.inflate(R.layout.pop_up_window_settings, null);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setContentView(popupView);
        Button retake = (Button) popupView.findViewById(R.id.reTakePic);
        final Button flashOnOff = (Button) popupView.findViewById(R.id.flashOnOff);
        Button changeCamera = (Button) popupView.findViewById(R.id.changeCamera);
        Button changeBg = (Button) popupView.findViewById(R.id.changeBg);
        Button saveImage = (Button) popupView.findViewById(R.id.saveImage);
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("isFlashOn")) {
            flashOnOff.setText("Flash ON");
        } else {
            flashOnOff.setText("Flash OFF");
        }
        retake.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // Retake brings back the camera or gallery choice and discards the current photo.
                capturedImage.setVisibility(View.GONE);
                surfaceView.setVisibility(View.GONE);
                camGalleryLayout.setVisibility(View.VISIBLE);
                if (photoBitmap != null) {
                    photoBitmap.recycle();
                    photoBitmap = null;
                }
                popup.dismiss();
            }
        });
        flashOnOff.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The preference is the source of truth. Each tap flips it and updates the open
                // camera; openCamera reads it again whenever a camera is opened.
                if (AppPrefs.getInstance(getApplicationContext()).getBoolean("isFlashOn")) {
                    // Turn to flash off
                    flashOnOff.setText("Flash OFF");
                    AppPrefs.getInstance(getApplicationContext()).putBoolean("isFlashOn", false);
                    if (camera != null) {
                        cameraParameters = camera.getParameters();
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParameters);
                    }
                } else {
                    // Turn to flash on
                    flashOnOff.setText("Flash ON");
                    AppPrefs.getInstance(getApplicationContext()).putBoolean("isFlashOn", true);
                    if (camera != null) {
                        // Here torch mode is set without checking the supported modes, and any
                        // exception from setParameters is swallowed, so the label and preference
                        // can say ON while the camera stays unlit.
                        try {
                            cameraParameters = camera.getParameters();
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(cameraParameters);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
        changeCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching is allowed only while the preview is showing, because the switch
                // relies on the surface being recreated: release, flip useFrontCamera, register a
                // callback, then show the surface so openCamera runs with the other camera.
                if (surfaceView.getVisibility() == View.VISIBLE) {
                    surfaceView.setVisibility(View.GONE);
                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                    useFrontCamera = !useFrontCamera;
                    surfaceHolder.addCallback(createSurfaceCallback());
                    surfaceView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(), "Open Camera first..!",
                            Toast.LENGTH_LONG).show();
                }
                popup.dismiss();
            }
        });
        changeBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundPicker();
                popup.dismiss();
            }
        });
        saveImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A save needs a shown photo. Afterwards the ad may show, but exitRequested is not
                // set, so the activity stays open.
                if (capturedImage.getVisibility() == View.VISIBLE) {
                    saveImage(view);
                    showAdThenExit();
                } else {
                    Toast.makeText(getApplicationContext(), "Take Picture first..",
                            Toast.LENGTH_LONG).show();
                }
                popup.dismiss();
            }
        });
        popup.showAsDropDown(view);
    }

    /**
     * Requires an open camera. The clicked view stays unclickable until the picture callback sets
     * surfaceView clickable again, which blocks a second capture in the meantime.
     */
    public void takePicture(final View view) {
        camera.takePicture(null, null, pictureCallback);
        view.setClickable(false);
    }

    public void wantedImages(View view) {
        int imgArray[] = new int[] {
                R.drawable.play_wanted_brown, R.drawable.play_wanted_green
        };
        showImagePicker(view, imgArray, imgArray, "wanted");
    }

    /**
     * Loads the poster background off the UI thread behind a progress dialog that cannot be
     * cancelled. Mode 3 builds it from the launching theme; mode 4 ([4, resource id]) decodes a
     * given drawable. The params array is returned unchanged, so applyResult sees the same mode
     * and id.
     */
    private class BackgroundLoader extends AsyncTask<Integer, Void, Integer[]> {
        private ProgressDialog progress;

        /**
         * params[0] selects the mode. Mode 3 maps the intent's "themeKey" (theme_1 if absent) to
         * its bg drawable. Mode 4 decodes the drawable id in params[1]. This runs on a worker
         * thread, so it only loads the bitmap and updates posterData; views are touched in
         * applyResult.
         */
        protected Integer[] prepareBackground(final Integer... params) { // Background
            if (params[0] == 3) {
                setBackgroundTheme(getIntent().getIntExtra("themeKey", R.drawable.theme_1));
            } else if (params[0] == 4) {
                backgroundBitmap = loadBackgroundBitmap(params[1]);
            }
            return params;
        }

        protected void applyResult(final Integer... result) { // UI
            // Thread work
            // here
            super.onPostExecute(result);
            // This wraps whatever backgroundBitmap holds when the result arrives, which is the
            // bitmap the worker just stored.
            BitmapDrawable background = new BitmapDrawable(getResources(), backgroundBitmap);
            backgroundLayout.setBackground(background);
            // Mode 3 applies the whole theme, including text colours and images. Mode 4 only
            // adjusts padding, so an edited poster keeps the colours restored by
            // loadPosterFromData.
            if (result[0] == 3) {
                applyTheme(getIntent().getIntExtra("themeKey", R.drawable.theme_1));
            } else if (result[0] == 4) {
                setBackgroundPadding(result[1]);
            }
            // The box sizing runs after the layout pass that the new background and padding cause.
            surfaceHolderLayout.addOnLayoutChangeListener(layoutChangeListener);
            progress.dismiss();
        }

        @Override
        protected Integer[] doInBackground(final Integer... params) {
            return prepareBackground(params);
        }

        @Override
        protected void onPostExecute(final Integer[] result) {
            applyResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created on the UI thread before the work starts, and
            // applyResult dismisses it.
            progress = new ProgressDialog(MainActivity.this);
            progress.setMessage("Please wait..");
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }

    }
}
