/*
 * Loads and displays one app-open ad at a time. loadAd fetches an ad into appOpenAd.
 * showAdIfAvailable shows that ad when one is held and none is on screen. Otherwise, if the
 * consent manager allows ad requests, it loads an ad and calls itself again once the ad arrives.
 * The held ad is cleared only on dismissal, and isShowingAd is true from the moment the ad appears
 * until it is dismissed.
 */
package com.qualano.alessio.topwallpapers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public final class AppOpenManager {

    public static final Companion companion = new Companion();

    private static final String APP_OPEN_ID = "ca-app-pub-0000000000000000/0000000000";
    private final MyApplication application;
    /**
     * At most one ad is held: it is set by a successful load and set back to null when that ad is
     * dismissed.
     */
    private AppOpenAd appOpenAd;
    private ConsentManager consentManager;
    /**
     * Set once the ad is actually on screen, so a second show call made while it is visible falls
     * through to the load path instead of showing it twice.
     */
    private boolean isShowingAd;

    public AppOpenManager(MyApplication myApplication) {
        Intrinsics.checkNotNullParameter(myApplication, "myApplication");
        application = myApplication;
        Context applicationContext = myApplication.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The consent singleton is obtained with the application context, so the shared instance
        // keeps no reference to an activity.
        consentManager = ConsentManager.companion.obtain(applicationContext);
    }

    private final boolean isAdAvailable() {
        return this.appOpenAd != null;
    }


    public final void loadAd(Function0 onAppOpenAdLoaded, Function0 onAppOpenAdFailed) {
        Intrinsics.checkNotNullParameter(onAppOpenAdLoaded, "onAppOpenAdLoaded");
        Intrinsics.checkNotNullParameter(onAppOpenAdFailed, "onAppOpenAdFailed");
        // If an ad is already held, the call returns without loading and without invoking either
        // callback.
        if (isAdAvailable()) {
            return;
        }
        AppOpenAd.AppOpenAdLoadCallback appOpenAdLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                Intrinsics.checkNotNullParameter(ad, "ad");
                // The ad is stored before the callback runs because that callback may call
                // showAdIfAvailable, which must then find isAdAvailable true.
                AppOpenManager.this.appOpenAd = ad;
                onAppOpenAdLoaded.invoke();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Intrinsics.checkNotNullParameter(loadAdError, "loadAdError");
                // On failure the held ad stays null, so a later call tries to load again.
                onAppOpenAdFailed.invoke();
            }
        };
        AppOpenAd.load(application, APP_OPEN_ID, new AdRequest.Builder().build(), appOpenAdLoadCallback);
    }

    public final void showAdIfAvailable(Activity activity, Function0 onAdDismissed, Function0 onAdFailedToShow) {
        Intrinsics.checkNotNullParameter(activity, "currentActivity");
        Intrinsics.checkNotNullParameter(onAdDismissed, "onAdDismissed");
        Intrinsics.checkNotNullParameter(onAdFailedToShow, "onAdFailedToShow");
        if (!this.isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad before calling onAdDismissed means the next show call starts
                    // a fresh load rather than reusing a spent ad.
                    AppOpenManager.this.appOpenAd = null;
                    AppOpenManager.this.isShowingAd = false;
                    onAdDismissed.invoke();

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Intrinsics.checkNotNullParameter(adError, "adError");
                    onAdFailedToShow.invoke();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    AppOpenManager.this.isShowingAd = true;
                }
            };
            // The callback is attached before show so the showed and dismissed events reach this
            // manager.
            this.appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            this.appOpenAd.show(activity);
            return;
        }
        // No ad ready to show: load one and show it as soon as it arrives
        if (this.consentManager.canRequestAds()) {
            // Trace: with no ad held, the load starts; on success the lambda re-enters
            // showAdIfAvailable, which now finds the ad and shows it; on load failure
            // onAdFailedToShow runs instead.
            loadAd(() -> showAdOnceLoaded(this, activity, onAdDismissed, onAdFailedToShow), onAdFailedToShow);
        }
    }

    /**
     * Returns Unit so the call can serve as the Function0 body passed to loadAd.
     */
    private static final Unit showAdOnceLoaded(AppOpenManager appOpenManager, Activity activity, Function0 onAdDismissed, Function0 onAdFailedToShow) {
        appOpenManager.showAdIfAvailable(activity, onAdDismissed, onAdFailedToShow);
        return Unit.INSTANCE;
    }

    public static final class Companion {
        private Companion() {
        }

    }


}
