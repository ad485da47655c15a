/*
 * Supplies the host activity's ViewModelStore for GalleryFragment's shared view model, so that
 * model outlives the fragment and is the same instance for every fragment of that activity.
 */
package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

public final class ViewModelStoreSupplierAlt extends Lambda implements Function0 {
    final Fragment fragment;

    public ViewModelStoreSupplierAlt(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public ViewModelStore invoke() {
        return this.fragment.requireActivity().getViewModelStore();
    }
}
