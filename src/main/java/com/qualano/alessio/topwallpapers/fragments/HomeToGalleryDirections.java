package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.qualano.alessio.topwallpapers.R;

/**
 * The home-to-gallery action. It carries the tapped category's position under "categoryPosition",
 * which is the argument name the gallery must declare.
 */
public abstract class HomeToGalleryDirections {

    public static final Companion Companion = new Companion(null);

    private static final class ActionToGallery implements NavDirections {
        private final int actionId = R.id.action_homeFragment_to_galleryFragment;
        private final int categoryPosition;

        public ActionToGallery(int categoryPosition) {
            this.categoryPosition = categoryPosition;
        }

        @Override
        public Bundle getArguments() {
            Bundle bundle = new Bundle();
            bundle.putInt("categoryIndex", this.categoryPosition);
            return bundle;
        }

        @Override
        public int getActionId() {
            return this.actionId;
        }

        /**
         * Two actions are equal only when their positions are equal, because the action id is
         * fixed for the class.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ActionToGallery)) {
                return false;
            }
            ActionToGallery other = (ActionToGallery) obj;
            return this.categoryPosition == other.categoryPosition;
        }

        @Override
        public int hashCode() {
            return this.categoryPosition;
        }

        @Override
        public String toString() {
            return "ActionHomeFragmentToGalleryFragment(categoryPosition=" + this.categoryPosition + ")";
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final NavDirections toGallery(int categoryPosition) {
            return new ActionToGallery(categoryPosition);
        }
    }
}
