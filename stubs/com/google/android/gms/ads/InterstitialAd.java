// Stand-in for the ad SDK's InterstitialAd. There is no ad network here: nothing loads,
// isLoaded() stays false, and the app goes straight on to its action.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Skips the SDK's unit-ID check, so never throws.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
