package com.alvatra.wantedpostermaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity from the intent and lets its background loader finish. */
    static MainActivity launch(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForLoader();
        return activity;
    }

    /** AsyncTask runs its tasks one after another: a task queued behind the loader ends after it. */
    static void waitForLoader() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Also the start: writes what the first screen shows to target/screen.png. */
    @Test
    public void opensThePosterEditor() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = launch(intent);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        BitmapDrawable background = (BitmapDrawable) activity.findViewById(R.id.backgroundImageMain)
                .getBackground();
        assertEquals(0xfff5deb3, background.getBitmap().getPixel(5, 5));
        TextView name = activity.findViewById(R.id.name);
        assertEquals(0xff3c1f11, name.getCurrentTextColor());
        assertTrue(name.getTypeface() != Typeface.DEFAULT);
        assertEquals(R.drawable.play_wanted_brown, shadowOf(
                ((ImageView) activity.findViewById(R.id.wantedImage)).getDrawable())
                .getCreatedFromResId());
        View chooser = activity.findViewById(R.id.camGalleryLayout);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertEquals(0.75, (double) chooser.getWidth() / chooser.getHeight(), 0.01);
    }
}
