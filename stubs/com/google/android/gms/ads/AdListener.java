// Stand-in for the ad SDK's AdListener. No ad is ever shown here, so onAdClosed is never called
// by the stand-ins.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
