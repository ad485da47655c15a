// Stand-in for the Google Mobile Ads SDK (not served here): full-screen ad callbacks, all no-ops;
// FullScreenAd reports showing and dismissing its placeholder.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
    public void onAdShowedFullScreenContent() {}
}
