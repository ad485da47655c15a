/*
 * Shows an info screen whose four rows each open an external page through WallpaperUtils: the
 * store listing, an info page, a contact page and a home page. onCreateView inflates the layout,
 * and onViewCreated attaches one click listener per row. Each listener forwards to a static
 * handler that resolves the context at click time.
 */
package com.qualano.alessio.topwallpapers.fragments;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.qualano.alessio.topwallpapers.R;

import wallpaper.WallpaperUtils;

public final class InfoFragment extends Fragment {

    private static final void onRateClicked(InfoFragment fragment, View view) {
        // requireContext is called when the click happens rather than captured earlier, so the
        // handler uses the context the fragment has then. It throws IllegalStateException if the
        // fragment has been detached.
        Context requireContext = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        WallpaperUtils.openMarketPage(requireContext);
    }

    private static final void onInfoClicked(InfoFragment fragment, View view) {
        Context requireContext = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        WallpaperUtils.openInfoPage(requireContext);
    }

    private static final void onContactClicked(InfoFragment fragment, View view) {
        Context requireContext = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        WallpaperUtils.openContactPage(requireContext);
    }

    private static final void onMoreAppsClicked(InfoFragment fragment, View view) {
        Context requireContext = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        WallpaperUtils.openHomePage(requireContext);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        // findViewById returns null when the layout has no view with this id, and
        // setOnClickListener would then throw, so all four ids must exist in fragment_info.
        view.findViewById(R.id.viewRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InfoFragment.onRateClicked(InfoFragment.this, view);
            }
        });

        view.findViewById(R.id.viewInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InfoFragment.onInfoClicked(InfoFragment.this, view);
            }
        });

        view.findViewById(R.id.viewContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InfoFragment.onContactClicked(InfoFragment.this, view);
            }
        });

        view.findViewById(R.id.viewMoreApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InfoFragment.onMoreAppsClicked(InfoFragment.this, view);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_info, container, false);
    }
}
