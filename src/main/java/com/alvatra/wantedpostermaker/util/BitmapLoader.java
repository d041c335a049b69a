package com.alvatra.wantedpostermaker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
    /**
     * Decodes a drawable resource; scaled says whether the decode scales it to the screen density.
     */
    public static Bitmap loadBitmap(Context context, int resId, boolean scaled) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scaled;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
