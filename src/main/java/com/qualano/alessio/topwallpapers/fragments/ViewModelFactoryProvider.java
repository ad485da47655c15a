/*
 * Returns the host activity's default view model factory, so view models are built as the activity
 * would build them; calling it while detached throws from requireActivity.
 */
package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactoryProvider extends Lambda implements Function0 {
	final Fragment fragment;

	public ViewModelFactoryProvider(Fragment fragment) {
		super(0);
		this.fragment = fragment;
	}

	@Override
	public final ViewModelProvider.Factory invoke() {
		return this.fragment.requireActivity().getDefaultViewModelProviderFactory();
	}
}
