// Stand-in for the Google Mobile Ads SDK (not served here): app-open ads always load (the
// callback gets a stand-in ad, posted to the main looper); showing one puts the full-screen
// placeholder of FullScreenAd on screen.
package com.google.android.gms.ads.appopen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class AppOpenAd extends FullScreenAd {
    private AppOpenAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new AppOpenAd()));
    }

    public static abstract class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}
}
