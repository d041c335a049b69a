/*
 * Callback through which saveForSharing hands over the shareable content URI.
 */
package com.alvatra.wantedpostermaker.util;

import android.net.Uri;

public interface UriReadyListener {
    void onUriReady(Uri uri);
}
