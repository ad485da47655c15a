/*
 * Supplies the host activity's default view model factory for GalleryFragment's shared view model.
 * requireActivity throws when no activity is attached.
 */
package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;

public final class FactorySupplierAlt extends Lambda implements Function0 {
    final Fragment fragment;

    public FactorySupplierAlt(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public androidx.lifecycle.ViewModelProvider.Factory invoke() {
        return this.fragment.requireActivity().getDefaultViewModelProviderFactory();
    }
}
