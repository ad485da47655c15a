/*
 * Creates the app's single AppOpenManager at startup and exposes it through a getter that fails
 * fast if it is read before being set.
 */
package com.qualano.alessio.topwallpapers;

import kotlin.jvm.internal.Intrinsics;

public final class MyApplication extends android.app.Application {

    public AppOpenManager appOpenManager;

    public final AppOpenManager getAppOpenManager() {
        AppOpenManager appOpenManager = this.appOpenManager;
        if (appOpenManager != null) {
            return appOpenManager;
        }
        // This call throws, so the following return is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("appOpenManager");
        return null;
    }

    public final void setAppOpenManager(AppOpenManager appOpenManager) {
        Intrinsics.checkNotNullParameter(appOpenManager, "<set-?>");
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Passes itself so the manager loads ads against the application.
        setAppOpenManager(new AppOpenManager(this));
    }
}
