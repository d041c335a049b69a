/*
 * Unit tests of ImageUtils under Robolectric. They cover the share copy and its FileProvider URI,
 * sampled decoding of a file and of a resource, the two sample-size rules on made-up bounds, and
 * the two-way mapping between poster numbers and drawables.
 */
package com.alvatra.wantedpostermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alvatra.wantedpostermaker.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /**
     * Fakes the outWidth and outHeight that a bounds-only decode would fill, so the sample-size
     * rules can be checked without an image.
     */
    static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void savesAShareReadyCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Empties FileProvider's static cache, so its paths are built from this test's application
        // and not kept from an earlier test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Uri[] shared = new Uri[1];
        // The callback receives the content URI used for sharing.
        ImageUtils.saveForSharing(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), context,
                uri -> shared[0] = uri);

        assertEquals("com.alvatra.wantedpostermaker.fileprovider", shared[0].getAuthority());
        assertTrue(new File(context.getExternalCacheDir(), "WantedPoster.jpg").isFile());
        try (InputStream in = context.getContentResolver().openInputStream(shared[0])) {
            assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void decodesDownsampled() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(MainActivityTest.quarters(400, 300));
        }
        // A 400x300 picture against 100x100 decodes 200 wide, at half size. Against 500x100 it
        // stays 400 wide, at full size.
        assertEquals(200, ImageUtils.decodeSampledFile(file.getPath(), 100, 100).getWidth());
        assertEquals(400, ImageUtils.decodeSampledFile(file.getPath(), 500, 100).getWidth());
        Bitmap background = ImageUtils.decodeSampledResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.bg_1, 90, 160);
        assertEquals(180, background.getWidth());

        File broken = File.createTempFile("broken", ".jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Undecodable bytes give null rather than an exception.
        assertNull(ImageUtils.decodeSampledFile(broken.getPath(), 100, 100));
    }

    @Test
    public void sampleSizeRules() {
        // The power-of-two rule halves 4000x3000 once for 1000x1000 and twice for 500x500. A
        // 2000x2000 image, exactly double the request, is not halved.
        assertEquals(2, ImageUtils.calculatePowerOfTwoSampleSize(bounds(4000, 3000), 1000, 1000));
        assertEquals(4, ImageUtils.calculatePowerOfTwoSampleSize(bounds(4000, 3000), 500, 500));
        assertEquals(1, ImageUtils.calculatePowerOfTwoSampleSize(bounds(2000, 2000), 1000, 1000));
        // calculateSampleSize need not be a power of two: 4000x3000 against 600x600 gives 3. An
        // image already smaller than the request keeps 1.
        assertEquals(2, ImageUtils.calculateSampleSize(bounds(4000, 3000), 1000, 1000));
        assertEquals(3, ImageUtils.calculateSampleSize(bounds(4000, 3000), 600, 600));
        assertEquals(1, ImageUtils.calculateSampleSize(bounds(800, 600), 1000, 1000));
    }

    @Test
    public void posterNumbersAndDrawablesMapBothWays() {
        // Each number from 0 to 30 must come back from its drawable. The two single checks pin -1
        // and 15 to particular drawables.
        for (int number = 0; number <= 30; number++)
            assertEquals(number, ImageUtils.getPosterNumber(ImageUtils.getPosterResource(number)));
        assertEquals(R.drawable.play_gun_left, ImageUtils.getPosterResource(-1));
        assertEquals(R.drawable.play_wanted_green, ImageUtils.getPosterResource(15));
    }
}
