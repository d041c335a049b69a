/*
 * Wraps a private SharedPreferences file named "AppPrefs" behind one shared instance, and a
 * boolean that was never written reads as false. putBoolean goes through apply, so it returns
 * before the value reaches disk.
 */
package com.alvatra.wantedpostermaker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, one instance per application.
 */
public class AppPrefs {
    private static AppPrefs instance;
    private final Context context;
    private final SharedPreferences preferences;

    private AppPrefs(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The instance is cached per application context, and a call that brings a different
     * application context replaces it. Synchronized so two concurrent first calls build only one
     * instance.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext)
            instance = new AppPrefs(appContext);
        return instance;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * An unset key gives 0.75, the width-to-height of a 4:3 camera picture held upright.
     */
    public float getFloat(String key) {
        return preferences.getFloat(key, 0.75f);
    }
}
