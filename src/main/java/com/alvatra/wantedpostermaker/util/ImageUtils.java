/*
 * Static helpers for the poster screens. They convert between pixels, dp and sp, and map poster
 * indices 0 to 30 to drawable ids and back. They decode bitmaps by first reading only the bounds,
 * then choosing a sample size and decoding. They also save a bitmap as a JPEG in the external
 * cache and hand a FileProvider content URI to a UriReadyListener. The two mapping switches must
 * stay mirror images, because getPosterResource and getPosterNumber are inverses.
 */
package com.alvatra.wantedpostermaker.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alvatra.wantedpostermaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {
    /**
     * Divides by the display's scaledDensity, which includes the user's font scale; for example 30
     * px at a scaledDensity of 2.0 gives 15 sp. px is a boxed Float, so passing null throws a
     * NullPointerException on unboxing.
     */
    public static float pxToSp(
            Context context,
            Float px){
        float scaledDensity = context.getResources()
                .getDisplayMetrics()
                .scaledDensity;
        return px / scaledDensity;
    }

    /**
     * getPosterNumber below is the exact inverse, so adding or reordering a poster means editing
     * both switches. Because default shares the case 0 branch, any index outside 0 to 30,
     * including negatives, falls back to play_gun_left.
     */
    public static int getPosterResource(
            int position){
        switch (position){
            case 0:
                default:
                return R.drawable.play_gun_left;
            case 1:
                return R.drawable.bg_1;
            case 2:
                return R.drawable.bg_2;
            case 3:
                return R.drawable.bg_3;
            case 4:
                return R.drawable.bg_4;
            case 5:
                return R.drawable.bg_5;

            case 6:
                return R.drawable.play_cash_brown_left;
            case 7:
                return R.drawable.play_cash_brown_right;
            case 8:
                return R.drawable.play_cash_green_left;
            case 9:
                return R.drawable.play_cash_green_right;

            case 10:
                return R.drawable.play_lock_brown_left;
            case 11:
                return R.drawable.play_lock_brown_right;
            case 12:
                return R.drawable.play_lock_green_left;
            case 13:
                return R.drawable.play_lock_green_right;

            case 14:
                return R.drawable.play_wanted_brown;
            case 15:
                return R.drawable.play_wanted_green;

            case 16:
                return R.drawable.play_curr_brown;
            case 17:
                return R.drawable.play_curr_green;

            case 18:
                return R.drawable.play_dollor_brown;
            case 19:
                return R.drawable.play_dollor_green;

            case 20:
                return R.drawable.play_euro_brown;
            case 21:
                return R.drawable.play_euro_green;

            case 22:
                return R.drawable.play_rupee_brown;
            case 23:
                return R.drawable.play_rupee_green;

            case 24:
                return R.drawable.play_yen_brown;
            case 25:
                return R.drawable.play_yen_green;


            case 26:
                return R.drawable.theme_1;

            case 27:
                return R.drawable.theme_2;

            case 28:
                return R.drawable.theme_3;

            case 29:
                return R.drawable.theme_4;

            case 30:
                return R.drawable.theme_5;
        }
    }

    /**
     * Scales by the horizontal physical dpi over DisplayMetrics.DENSITY_DEFAULT (160) rather than
     * by the density bucket, then rounds; for example 10 dp at an xdpi of 320 gives Math.round(10
     * * 2.0) = 20 px.
     */
    public static int dpToPx(
            Context context,
            int dp){
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Expects outWidth and outHeight already filled by a bounds-only decode, and grows in steps of
     * one rather than doubling. Example: a 4000 x 3000 image with a 1000 x 1000 request gives
     * thresholds of 1800; at 1 both sides pass, at 2 the height is 1500 and fails, so it returns
     * 2. An image within the request in both sides returns 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;
        int inSampleSize = 1;

        if (imgHeight > reqHeight || imgWidth > reqWidth) {
            int thresholdHeight = (int) (1.8 * reqHeight);
            int thresholdWidth = (int) (1.8 * reqWidth);

            // Step the sample size up by one while both sampled dimensions stay
            // at or above 1.8 times the requested size.
            while ((imgHeight / inSampleSize) >= thresholdHeight
                    && (imgWidth / inSampleSize) >= thresholdWidth) {
                inSampleSize += 1;
            }
        }
        return inSampleSize;
    }

    /**
     * With inJustDecodeBounds true the first decodeResource call allocates no pixels and only
     * fills outWidth and outHeight for the sample size. The flag must be cleared before the second
     * call, otherwise that call would again return no bitmap.
     */
    public static Bitmap decodeSampledResource(Resources res, int resourceId, int reqWidth, int reqHeight){
        Log.d("inside get small ", "inside get small");
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourceId, options);
        options.inSampleSize = calculatePowerOfTwoSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resourceId, options);
    }

    public static Bitmap decodeSampledFile(String pathName, int reqWidth, int reqHeight){
        Log.d("inside get small ", "inside get small");
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        Log.d("Original Bitmap", "HIt : " + options.outHeight
                +  " Wid : " + options.outWidth);

        // Only an image at least as large as the request in both sides is sampled down; one
        // smaller in either side is decoded at full size.
        if(options.outWidth >= reqWidth && options.outHeight >= reqHeight){
            options.inSampleSize = calculatePowerOfTwoSampleSize(options, reqWidth, reqHeight);
        }else {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static void saveForSharing(
            Bitmap bitmap,
            Context context,
            UriReadyListener listener){
        File file = context.getExternalCacheDir();

        // The name never changes, so each share overwrites the previous image, since
        // FileOutputStream truncates existing content. If creating the file fails, the toast is
        // shown and the listener is never called.
        File outFile = new File(file, "WantedPoster.jpg");
        if(outFile.exists() == false){
            try {
                outFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(context, "ERROR.. While preparing image for sharing. Please try later.",
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
        }

        // The try closes the stream on failure too; on success it is closed before the scan.
        try (OutputStream outputStream = new FileOutputStream(outFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // The scan runs asynchronously with an empty callback, so the listener below is called
            // without waiting for it.
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{outFile.toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) { }
                    });
            // The authority must match a FileProvider declared for this app, otherwise
            // getUriForFile throws and the catch below handles it. The listener runs synchronously
            // on the caller's thread.
            listener.onUriReady(FileProvider.getUriForFile(
                    context, "com.alvatra.wantedpostermaker.fileprovider", outFile));
        } catch (Exception ex){
            ex.printStackTrace();
            // Any failure while writing, scanning or building the URI recycles the caller's
            // bitmap, so the caller must not draw it afterwards; on success the bitmap is left
            // untouched.
            if(bitmap != null){
                bitmap.recycle();
            }
            Toast.makeText(context, "ERROR.. While preparing image for sharing. Please try later.",
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

    }

    /**
     * Returns the index whose drawable matches, and 0 for any unrecognized id because default
     * shares the first case.
     */
    public static int getPosterNumber(
            int posterResource){
        switch (posterResource){
            case R.drawable.play_gun_left:
            default:
                return 0;
            case R.drawable.bg_1:
                return 1;
            case R.drawable.bg_2:
                return 2;
            case R.drawable.bg_3:
                return 3;
            case R.drawable.bg_4:
                return 4;
            case R.drawable.bg_5:
                return 5;

            case R.drawable.play_cash_brown_left:
                return 6;
            case R.drawable.play_cash_brown_right:
                return 7;
            case R.drawable.play_cash_green_left:
                return 8;
            case R.drawable.play_cash_green_right:
                return 9;

            case R.drawable.play_lock_brown_left:
                return 10;
            case R.drawable.play_lock_brown_right:
                return 11;
            case R.drawable.play_lock_green_left:
                return 12;
            case R.drawable.play_lock_green_right:
                return 13;

            case R.drawable.play_wanted_brown:
                return 14;
            case R.drawable.play_wanted_green:
                return 15;

            case R.drawable.play_curr_brown:
                return 16;
            case R.drawable.play_curr_green:
                return 17;

            case R.drawable.play_dollor_brown:
                return 18;
            case R.drawable.play_dollor_green:
                return 19;

            case R.drawable.play_euro_brown:
                return 20;
            case R.drawable.play_euro_green:
                return 21;

            case R.drawable.play_rupee_brown:
                return 22;
            case R.drawable.play_rupee_green:
                return 23;

            case R.drawable.play_yen_brown:
                return 24;
            case R.drawable.play_yen_green:
                return 25;


            case R.drawable.theme_1:
                return 26;

            case R.drawable.theme_2:
                return 27;

            case R.drawable.theme_3:
                return 28;

            case R.drawable.theme_4:
                return 29;

            case R.drawable.theme_5:
                return 30;
        }
    }
    /**
     * Example: 4000 x 3000 with a 1000 x 1000 request halves to 2000 x 1500; at 1 both exceed 1000
     * so it doubles to 2, then 1500 / 2 = 750 fails, giving 2 and a 2000 x 1500 decode. A request
     * at least as large as both sides skips the loop and returns 1.
     */
    public static int calculatePowerOfTwoSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;
        int inSampleSize = 1;

        if (imgHeight > reqHeight || imgWidth > reqWidth) {
            int halfHeight = (imgHeight / 2);
            int halfWidth = (imgWidth / 2);

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
