/*
 * Supplies CreationExtras for a lazily created view model: the producer's result when a producer
 * is given and it returns non-null, otherwise the host activity's default extras.
 */
package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class CreationExtrasProvider extends Lambda implements Function0 {
	final Function0 extrasProducer;
	final Fragment fragment;

	// extrasProducer is null in HomeFragment
	public CreationExtrasProvider(Function0 function0, Fragment fragment) {
		super(0);
		this.extrasProducer = function0;
		this.fragment = fragment;
	}

	@Override
	public final CreationExtras invoke() {
		CreationExtras creationExtras;
		Function0 function0 = this.extrasProducer;
		// requireActivity throws IllegalStateException if the fragment is not attached when the
		// extras are first requested.
		return (function0 == null || (creationExtras = (CreationExtras) function0.invoke()) == null) ? this.fragment.requireActivity().getDefaultViewModelCreationExtras() : creationExtras;
	}
}
