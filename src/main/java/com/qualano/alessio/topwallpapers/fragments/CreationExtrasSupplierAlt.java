package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Supplies CreationExtras for the second view model in GalleryFragment. A non-null result from a
 * given producer wins. When the producer is missing or returns null, the host activity's default
 * extras are used. With the null producer GalleryFragment passes, the result is always the
 * activity's extras.
 */
public final class CreationExtrasSupplierAlt extends Lambda implements Function0 {
    final Fragment fragment;
    final Function0 extrasProducer;

    public CreationExtrasSupplierAlt(Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }

    @Override
    public CreationExtras invoke() {
        CreationExtras extras;
        Function0 extrasProducer = this.extrasProducer;
        if (extrasProducer == null || (extras = (CreationExtras) extrasProducer.invoke()) == null) {
            extras = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
        }
        return extras;
    }
}
