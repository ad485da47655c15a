/*
 * Shows the wallpapers of one category in a three-column grid, with the category chosen by the
 * categoryIndex navigation argument. Both view models come from the host activity's store, so
 * their state outlives this screen and is shared with other fragments of that activity.
 * onViewCreated resolves the category and builds the adapter, giving it a lock check, a click
 * handler and an unlock-all check that read the shared model. Back pops to the home screen, the
 * menu's shuffle reorders the category in place, and a tap opens either the live or the still
 * wallpaper pager.
 */
package com.qualano.alessio.topwallpapers.fragments;

import app.adapters.CategoryAdapter;
import app.favorites.MainViewModel;
import app.favorites.WallViewModel;
import args.WallPagerFragmentArgs;
import wallpaper2.Category;
import wallpaper2.WallpaperItem;
import wallpaper.BaseFragment;

import com.qualano.alessio.topwallpapers.R;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.navigation.NavArgsLazy;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GalleryFragment extends BaseFragment {

    /**
     * Resolved on the first getGalleryViewModel call, not at construction, so requireActivity
     * inside its suppliers runs only once the fragment is attached.
     */
    private final Lazy galleryViewModel;
    private final NavArgsLazy navArgs;
    private final Lazy sharedViewModel;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CategoryAdapter adapter;
    /**
     * Null until onViewCreated sets it, and stays null when the index matches no category.
     */
    private Category category;

    public GalleryFragment() {
        this.galleryViewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(WallViewModel.class), new ViewModelStoreSupplier(this), new CreationExtrasSupplier(null, this), new FactorySupplier(this));
        this.sharedViewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(MainViewModel.class), new ViewModelStoreSupplierAlt(this), new CreationExtrasSupplierAlt(null, this), new FactorySupplierAlt(this));
        // Arguments are read through ArgumentsSupplier on the first getNavArgs call, which throws
        // if the fragment has no argument bundle.
        this.navArgs = new NavArgsLazy(Reflection.getOrCreateKotlinClass(WallPagerFragmentArgs.class), new ArgumentsSupplier(this));
    }

    private final WallPagerFragmentArgs getNavArgs() {
        return (WallPagerFragmentArgs) this.navArgs.getValue();
    }

    private final MainViewModel getSharedViewModel() {
        return (MainViewModel) this.sharedViewModel.getValue();
    }

    private final WallViewModel getGalleryViewModel() {
        return (WallViewModel) this.galleryViewModel.getValue();
    }

    /**
     * Pops the back stack down to homeFragment without removing it (inclusive is false), so the
     * home screen ends up on top.
     */
    private static final Unit popBackToHome(final GalleryFragment galleryFragment, OnBackPressedCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "$this$addCallback");
        androidx.navigation.fragment.FragmentKt.findNavController(galleryFragment).popBackStack(R.id.homeFragment, false);

        return Unit.INSTANCE;
    }

    private final void showGalleryHint() {
        showMessage(R.string.gallery_hint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the shuffle item never appears.
        setHasOptionsMenu(true);



        OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        Intrinsics.checkNotNullExpressionValue(dispatcher, "<get-onBackPressedDispatcher>(...)");
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is started and is removed when the fragment is destroyed; while active it
        // replaces the default back behaviour.
        OnBackPressedDispatcherKt.addCallback(dispatcher, this, true,
                callback -> popBackToHome(this, callback));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Shuffle is consumed even when the adapter is still null; in that case nothing is
        // reordered or refreshed.
        if (item.getItemId() == R.id.shuffle) {
            if (this.adapter != null) {
                Category category = this.category;
                if (category != null) {
                    category.shuffle();
                }
                // A full refresh, because a shuffle can move every item.
                this.adapter.notifyDataSetChanged();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        inflater.inflate(R.menu.wall_category_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");

        super.onViewCreated(view, savedInstanceState);
        // The index comes from the navigation arguments; when it matches no category the screen
        // navigates up and returns before the adapter is built, leaving adapter null.
        Category category = getGalleryViewModel().getCategoryAt(getNavArgs().getCategoryIndex());
        this.category = category;
        if (category == null) {
            androidx.navigation.fragment.FragmentKt.findNavController(this).navigateUp();
            return;
        }
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");

        // A wall is shown locked only in a category of live walls, when the shared model says it
        // is locked.
        final Function1 isLocked = item -> isWallLocked(this, (WallpaperItem) item);
        final Function1 clickHandler = item -> onItemClicked(this, (WallpaperItem) item);

        // The unlock-all supplier is read through the shared model each time it is called, not
        // captured once here.
        this.adapter = new CategoryAdapter(category, context, isLocked, clickHandler, () -> isAllUnlocked(this));
        this.recyclerView = view.findViewById(R.id.wall_category_recycler);
        this.recyclerView.setAdapter(this.adapter);
        // Three columns: each row holds up to three wall cells or one full-width cell.
        this.layoutManager = new GridLayoutManager(getContext(), 3);
        this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Single-span positions take one of the three columns, all others fill the row
            @Override
            public int getSpanSize(int index) {
                // Example: a wall position returns 1, so three walls share a row; any other
                // position returns 3 and takes the whole row.
                return Category.companion.isWallPosition(index) ? 1 : 3;
            }

            });
        this.recyclerView.setLayoutManager(this.layoutManager);
        setBannerContainer(view.findViewById(R.id.adContainer));
        View container = getBannerContainer();
        // checkNotNull throws if the banner container is null.
        Intrinsics.checkNotNull(container);
        // Posting queues the hint on the container's message queue, so it appears after this setup
        // has finished.
        container.post(this::showGalleryHint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.wallpaper_category_fragment, container, false);
    }

    private static final boolean isAllUnlocked(GalleryFragment galleryFragment) {
        // A null unlock-all value counts as off.
        return Intrinsics.areEqual(galleryFragment.getSharedViewModel().getUnlockAll().getValue(), Boolean.TRUE);
    }




private static final boolean isWallLocked(GalleryFragment galleryFragment, WallpaperItem wallpaperItem) {
    Intrinsics.checkNotNullParameter(wallpaperItem, "it");
    Category category = galleryFragment.category;
    // Holds because the adapter that calls this is built only after category was set to a non-null
    // value.
    Intrinsics.checkNotNull(category);
    if (category.isGif()) {
        return galleryFragment.getSharedViewModel().isWallLocked(wallpaperItem);
    }
    return false;
}

private static final Unit onItemClicked(GalleryFragment galleryFragment, WallpaperItem wallpaperItem) {
    Intrinsics.checkNotNullParameter(wallpaperItem, "it");
    NavController controller = androidx.navigation.fragment.FragmentKt.findNavController(galleryFragment);
    NavDestination destination = controller.getCurrentDestination();
    // Acts only while this screen is the current destination, so a second tap that arrives after
    // navigation has already left this screen is ignored.
    if (destination != null && destination.getId() == R.id.galleryFragment) {
        // The selection is stored in the activity-scoped model before navigating.
        galleryFragment.getGalleryViewModel().selectWall(wallpaperItem);
        // Animated walls go to the live pager and all others to the still pager; both receive the
        // same category index.
        controller.navigate(wallpaperItem.isAnimated() ? GalleryFragmentDirections.Companion.toLiveWallPager(galleryFragment.getNavArgs().getCategoryIndex()) : GalleryFragmentDirections.Companion.toWallPager(galleryFragment.getNavArgs().getCategoryIndex()));
    }
    return Unit.INSTANCE;
}
}
