/*
 * Hands out the host activity's ViewModelStore, so view models created through it outlive this
 * fragment and are shared with anything else using that store.
 */
package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

public final class ViewModelStoreProvider extends Lambda implements Function0 {
	final Fragment fragment;

	public ViewModelStoreProvider(Fragment fragment) {
		super(0);
		this.fragment = fragment;
	}

	@Override
	public final ViewModelStore invoke() {
		return this.fragment.requireActivity().getViewModelStore();
	}
}
