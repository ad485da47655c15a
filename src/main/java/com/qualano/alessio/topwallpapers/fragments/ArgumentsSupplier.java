/*
 * Supplies a fragment's argument bundle on demand, for GalleryFragment's lazily read navigation
 * arguments. It throws IllegalStateException instead of returning null when the fragment has no
 * arguments.
 */
package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.functions.Function0;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public final class ArgumentsSupplier implements Function0 {
    final Fragment fragment;

    public ArgumentsSupplier(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Bundle invoke() {
        Fragment fragment = this.fragment;
        Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            return arguments;
        }
        throw new IllegalStateException("Fragment " + fragment + " has null arguments");
    }
}
