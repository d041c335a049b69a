/*
 * Stand-in for the ad SDK that no registry here serves: it shows no ad. Only the members that
 * MainActivity uses are here.
 */
package com.facebook.ads;

import android.content.Context;

/**
 * loadAd marks the ad loaded at once; show reports it displayed and dismissed, and it must be
 * loaded again before the next show.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        listener.onInterstitialDisplayed(this);
        loaded = false;
        listener.onInterstitialDismissed(this);
        return true;
    }
}
