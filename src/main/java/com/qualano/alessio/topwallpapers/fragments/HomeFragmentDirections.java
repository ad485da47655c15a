package com.qualano.alessio.topwallpapers.fragments;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.qualano.alessio.topwallpapers.R;

/**
 * The home-to-gallery action. It carries the tapped category's index under "categoryIndex",
 * which is the argument name the gallery must declare.
 */
public abstract class HomeFragmentDirections {

    /**
     * The only instance, since the Companion constructor is private.
     */
    public static final Companion Companion = new Companion();

    private static final class ActionToGallery implements NavDirections {
        private final int actionId = R.id.action_homeFragment_to_galleryFragment;
        private final int categoryIndex;

        public ActionToGallery(int categoryIndex) {
            this.categoryIndex = categoryIndex;
        }

        @Override
        public Bundle getArguments() {
            // A fresh Bundle per call, so the gallery cannot change what a later call returns.
            Bundle bundle = new Bundle();
            bundle.putInt("categoryIndex", this.categoryIndex);
            return bundle;
        }

        @Override
        public int getActionId() {
            return this.actionId;
        }

        /**
         * Two actions are equal only when their indices are equal, because the action id is
         * fixed for the class.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The class is final, so instanceof matches exactly this class and equality stays
            // symmetric.
            if (!(obj instanceof ActionToGallery)) {
                return false;
            }
            ActionToGallery other = (ActionToGallery) obj;
            return this.categoryIndex == other.categoryIndex;
        }

        @Override
        public int hashCode() {
            return this.categoryIndex;
        }

        @Override
        public String toString() {
            return "ActionHomeFragmentToGalleryFragment(categoryIndex=" + this.categoryIndex + ")";
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The index goes to the gallery unchecked. A value outside the category list is passed on
         * as is.
         */
        public final NavDirections toGallery(int categoryIndex) {
            return new ActionToGallery(categoryIndex);
        }
    }
}
