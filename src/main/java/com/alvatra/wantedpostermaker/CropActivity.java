/*
 * Loads the picked image at a resolution sized to the screen and places it in a CropView in the
 * crop layout. The layout's buttons go to that view: turning, free or square box, done and cancel.
 * On done, the view's encoded crop is decoded into the static croppedBitmap, which the caller
 * reads after RESULT_OK. An image that cannot be opened or decoded shows an error toast and
 * finishes before the crop view is added.
 */
package com.alvatra.wantedpostermaker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvatra.wantedpostermaker.util.ImageUtils;
import com.alvatra.wantedpostermaker.view.CropView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image behind the "image_uri" extra. Done leaves the crop in croppedBitmap with
 * RESULT_OK; cancel and back finish without a result.
 */
public class CropActivity extends Activity {
    /**
     * Static, so it outlives this activity. Only done sets it, so cancel and a failed load leave
     * it as it was.
     */
    public static Bitmap croppedBitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        Bitmap bitmap = decodeImage((Uri) getIntent().getParcelableExtra("image_uri"));
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "ERROR.. Could not read the image",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The third child of the CropViewGroup fills the space between the two bars.
        cropView = new CropView(this, bitmap);
        ((ViewGroup) findViewById(R.id.cropLayout)).addView(cropView);
    }

    /**
     * Two-pass decode, sampled down to what the screen can show. Returns null when the image
     * cannot be read.
     */
    private Bitmap decodeImage(Uri imageUri) {
        if (imageUri == null)
            return null;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass only fills outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // A power-of-two divisor checked against the screen's pixel size. For example, a
            // 4000x3000 picture against 1000x1000 gives 2.
            options.inSampleSize = ImageUtils.calculatePowerOfTwoSampleSize(options,
                    dm.widthPixels, dm.heightPixels);
            options.inJustDecodeBounds = false;
            // The bounds pass has used up the first stream, so the URI is opened again for the
            // pixel decode.
            inputStream = getContentResolver().openInputStream(imageUri);
            // Bytes that are not an image give null here, which onCreate treats like a failed
            // open.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void rotateLeft(View view) {
        cropView.rotateLeft();
    }

    public void rotateRight(View view) {
        cropView.rotateRight();
    }

    /**
     * freeBox passes 0 and squareBox passes 1 as the aspect ratio for the view's box.
     */
    public void freeBox(View view) {
        cropView.setAspectRatio(0);
    }

    public void squareBox(View view) {
        cropView.setAspectRatio(1);
    }

    public void done(View view) {
        byte[] png = cropView.getCropB();
        croppedBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        setResult(RESULT_OK);
        finish();
    }

    public void cancel(View view) {
        finish();
    }
}
