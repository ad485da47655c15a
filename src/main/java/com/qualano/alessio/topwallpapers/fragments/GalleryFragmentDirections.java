/*
 * Builds navigation actions out of the gallery destination toward the wallpaper pager and the live
 * wallpaper pager, each carrying a category index. Callers get them through the static Companion.
 * Each action class returns a fixed action id and packs its index into a Bundle under
 * "categoryIndex" when the NavController asks for arguments. Equality and hashing depend only on
 * the index, because the id is fixed per class.
 */
package com.qualano.alessio.topwallpapers.fragments;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.qualano.alessio.topwallpapers.R;

public abstract class GalleryFragmentDirections {

	public static final Companion Companion = new Companion();

	private static final class ActionToLiveWallPager implements NavDirections {
		private final int actionId = R.id.action_galleryFragment_to_liveWallPagerFragment;
		private final int categoryIndex;

		public ActionToLiveWallPager(int categoryIndex) {
			this.categoryIndex = categoryIndex;
		}

		@Override
		public Bundle getArguments() {
			Bundle bundle = new Bundle();
			// A new Bundle is built on each call, and the target destination must declare an int
			// argument named "categoryIndex" to read this value back.
			bundle.putInt("categoryIndex", this.categoryIndex);
			return bundle;
		}

		@Override
		public int getActionId() {
			return this.actionId;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof ActionToLiveWallPager)) {
				return false;
			}
            ActionToLiveWallPager other = (ActionToLiveWallPager) obj;
			return this.categoryIndex == other.categoryIndex;
		}

		@Override
		public int hashCode() {
			// The index itself is the hash, which agrees with equals; for example, index 3 hashes
			// to 3.
			return this.categoryIndex;
		}

		@Override
		public String toString() {
			return "ActionGalleryFragmentToLiveWallPagerFragment(categoryIndex=" + this.categoryIndex + ")";
		}
	}

	private static final class ActionToWallPager implements NavDirections {
		private final int actionId = R.id.action_galleryFragment_to_wallPagerFragment;
		private final int categoryIndex;

		public ActionToWallPager(int categoryIndex) {
			this.categoryIndex = categoryIndex;
		}

		@Override
		public Bundle getArguments() {
			Bundle bundle = new Bundle();
			bundle.putInt("categoryIndex", this.categoryIndex);
			return bundle;
		}

		@Override
		public int getActionId() {
			return this.actionId;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof ActionToWallPager)) {
				return false;
			}
			ActionToWallPager other = (ActionToWallPager) obj;
			return this.categoryIndex == other.categoryIndex;
		}

		@Override
		public int hashCode() {
			return this.categoryIndex;
		}

		@Override
		public String toString() {
			return "ActionGalleryFragmentToWallPagerFragment(categoryIndex=" + this.categoryIndex + ")";
		}
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * There is no range check, so any int, negatives included, goes into the Bundle unchanged.
		 */
		public final NavDirections toLiveWallPager(int categoryIndex) {
			return new ActionToLiveWallPager(categoryIndex);
		}

		public final NavDirections toWallPager(int categoryIndex) {
			return new ActionToWallPager(categoryIndex);
		}
	}
}
