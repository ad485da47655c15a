package com.qualano.alessio.topwallpapers.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.qualano.alessio.topwallpapers.R;

/**
 * Actions out of the favorites destination that take no arguments. Each action id must be declared
 * on that destination in the navigation graph.
 */
public abstract class FavoritesFragmentDirections {

	/**
	 * The Companion is the only instance, since its constructor is private; callers reach the
	 * actions through this field.
	 */
	public static final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Both actions use ActionOnlyNavDirections, so the target destination receives an empty
		 * argument bundle.
		 */
		public final NavDirections toLiveWall() {
			return new ActionOnlyNavDirections(R.id.action_homeFragment_to_vectorCategoryFragment);
		}

		public final NavDirections toWall() {
			return new ActionOnlyNavDirections(R.id.action_homeFragment_to_vectorAllFragment);
		}
	}
}
