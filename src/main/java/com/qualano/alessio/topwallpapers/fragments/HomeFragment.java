/*
 * Shows the home screen: a one-column grid of categories fed by a WallViewModel shared with the
 * host activity, since the store, extras and factory providers all come from requireActivity().
 * onCreateView inflates the layout, then onViewCreated wires the RecyclerView, its adapter, the
 * banner container and a LiveData observer bound to the view lifecycle. Each category tap goes
 * through onCategoryClicked, which starts the video picker, opens the store page, or records the
 * selection in the view model and navigates to the gallery.
 */
package com.qualano.alessio.topwallpapers.fragments;

import wallpaper.BaseFragment;

import kotlin.Lazy;
import kotlin.Unit;

import androidx.fragment.app.FragmentViewModelLazyKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.favorites.WallViewModel;
import app.loops.CategoryAdapter;

import wallpaper2.Category;

import wallpaper.WallpaperUtils;

import com.qualano.alessio.topwallpapers.MainActivity;
import com.qualano.alessio.topwallpapers.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.FragmentKt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class HomeFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CategoryAdapter adapter;

    /**
     * The view model is created on the first getValue call, not in the constructor, so the
     * activity only has to exist by the time onViewCreated asks for it.
     */
    private final Lazy viewModelDelegate;

    public HomeFragment() {
        viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(
                this,
                Reflection.getOrCreateKotlinClass(WallViewModel.class),
                 new ViewModelStoreProvider(this),
                 new CreationExtrasProvider(null, this),
                 new ViewModelFactoryProvider(this)
        );
    }

    private WallViewModel getViewModel() {
        return (WallViewModel) this.viewModelDelegate.getValue();
    }

    /**
     * The special categories are checked first: "your videos" opens the picker and "rate" opens
     * the market page. Any other category is stored as the selection and shuffled, and its
     * position becomes the gallery's categoryIndex. It returns Unit because it backs a Kotlin
     * Function1.
     */
    private static final Unit onCategoryClicked(HomeFragment fragment, Category category) {
        Intrinsics.checkNotNullParameter(category, "category");
        if (category.isYourVideos()) {
            fragment.pickVideo();
        } else if (category.isRate()) {
            Context context = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            WallpaperUtils.openMarketPage(context);
        } else {
            fragment.getViewModel().setSelectedCategory(category);
            category.shuffle();
            fragment.navigateToGallery(category.getPosition());
        }
        return Unit.INSTANCE;
    }

    private static final void showHint(HomeFragment fragment) {
        fragment.showMessage(R.string.hint_sort_favorites);
    }

    private static final Unit onCategoriesChanged(HomeFragment fragment, List categories) {
        // This runs on each LiveData emission with the full category list.
        fragment.adapter.addAll(categories);
        return Unit.INSTANCE;
    }

    private final void navigateToGallery(int position) {
        NavController navController = FragmentKt.findNavController(this);
        NavDestination currentDestination = navController.getCurrentDestination();
        // Navigation happens only while home is the current destination. A second tap that arrives
        // after navigation has begun would otherwise fire a home-only action from the gallery,
        // where navigate throws because that action does not belong to it.
        if (currentDestination != null && currentDestination.getId() == R.id.homeFragment) {
            navController.navigate(HomeFragmentDirections.Companion.toGallery(position));
        }
    }

    /**
     * Request code PICK_VIDEO_REQUEST tags the result, which the activity receives because the
     * activity, not this fragment, starts it. If the fragment is detached, nothing happens.
     */
    private final void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        ComponentActivity activity = getActivity();
        if (activity != null) {
            activity.startActivityForResult(Intent.createChooser(intent, "Select Video"), MainActivity.PICK_VIDEO_REQUEST);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        // A span count of 1 makes the grid a single vertical column.
        this.layoutManager = new GridLayoutManager(getContext(), 1);
        this.recyclerView.setLayoutManager(this.layoutManager);
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        this.adapter = new CategoryAdapter(context, new Function1() {
            @Override
            public final Object invoke(Object value) {
                return HomeFragment.onCategoryClicked(HomeFragment.this, (Category) value);
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        setBannerContainer(view.findViewById(R.id.bannerContainer));
        View bannerContainer = getBannerContainer();
        Intrinsics.checkNotNull(bannerContainer);
        // post defers the hint to a later pass of the main thread's message queue, after
        // onViewCreated has returned.
        bannerContainer.post(new Runnable() {
            @Override
            public final void run() {
                HomeFragment.showHint(HomeFragment.this);
            }
        });
        LiveData<ArrayList<Category>> categories = getViewModel().getCategories();
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        Function1 categoriesObserver = new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return HomeFragment.onCategoriesChanged(HomeFragment.this, (List) obj);
            }
        };
        // Observing with the view lifecycle owner stops delivery when the view is destroyed. The
        // adapter built in this call is then no longer updated, and a recreated view registers a
        // fresh observer.
        categories.observe(viewLifecycleOwner, new ObserverAdapter(categoriesObserver));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
