/*
 * Pause and resume hooks for an implementing class; resume also receives a Context.
 */
package com.qualano.alessio.topwallpapers;

import android.content.Context;

public interface FragmentLifecycle {
    void onPauseFragment();

    void onResumeFragment(Context context);
}
