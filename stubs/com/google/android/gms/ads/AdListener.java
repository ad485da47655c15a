// Stand-in for the Google Mobile Ads SDK (not served here): ad event listener, all no-ops.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdClosed() {}
    public void onAdOpened() {}
}
