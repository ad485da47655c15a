package com.qualano.alessio.topwallpapers.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.qualano.alessio.topwallpapers.R;

/**
 * Holds the one argument-free action from the live wallpaper pager to the keys screen. The id must
 * exist on the pager destination.
 */
public abstract class LiveWallPagerFragmentDirections {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * ActionOnlyNavDirections carries no arguments, so the destination gets an empty bundle
         * and must not require any.
         */
        public final NavDirections toKeys() {
            return new ActionOnlyNavDirections(R.id.action_nav_info_to_nav_settings);
        }
    }
}
