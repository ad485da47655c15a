// Stand-in for the Google Mobile Ads SDK (not served here): load callback; here loads never fail,
// so only onAdLoaded is called, posted to the main looper.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
