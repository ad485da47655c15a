/*
 * Shows one category's wallpapers full screen in a swipeable pager, one fragment per image, with
 * share, save, set-as and favorite buttons that all act on the image at the shared position field.
 * The page-change listener keeps that position and the heart icon in step with the visible page.
 * Saving first passes a storage permission check, and a denied check resumes in
 * onRequestPermissionsResult under request code 32. An interstitial held by MainActivity is shown,
 * when loaded, after a finished save, after any activity result and on the third and later back
 * presses.
 */
package com.qualano.alessio.topwallpapers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.InterstitialAd;
import com.qualano.alessio.topwallpapers.common.AppUtils;
import com.qualano.alessio.topwallpapers.common.BaseActivity;
import com.qualano.alessio.topwallpapers.model.Category;
import com.qualano.alessio.topwallpapers.task.SaveImageTask;
import com.qualano.alessio.topwallpapers.task.SetAsTask;
import com.qualano.alessio.topwallpapers.task.ShareTask;

public class DisplayImagePagerActivity extends BaseActivity {

    /**
     * Static, so the count is shared by every instance and survives from one opening of the viewer
     * to the next within the process.
     */
    private static int backPressCount = 0;

    private SaveImageTask.SaveCallback saveCallback;

    public int position;
    public Category wallpaperSection;

    private ViewPager viewPager;
    private View shareButton;
    private View saveButton;
    private View setAsButton;
    private ImageView favoriteButton;
    private ImagePagerAdapter pagerAdapter;

    private InterstitialAd interstitialAd;

    /**
     * Expects arguments holding ARG_IMAGE_ID, as set by ImagePagerAdapter.getItem; without them
     * getArguments() returns null and getString fails.
     */
    public static class ImageFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_collection_image, container, false);
            Bundle args = getArguments();
            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

            String imageUrl = AppUtils.getImageUrl(args.getString("ARG_IMAGE_ID"));

            // Disk cache strategy ALL keeps both the downloaded source and the resized result, so
            // swiping back to a page can reuse the cache.
            Glide.with(this)
                    .load(imageUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .into(imageView);

            return rootView;
        }
    }

    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private final Category section;

        /**
         * Tracks the live fragment for each position: entries are added in instantiateItem and
         * dropped in destroyItem, so only pages the pager currently keeps appear here.
         */
        SparseArray<ImageFragment> fragments = new SparseArray<>();

        public ImagePagerAdapter(FragmentManager fm, Category section) {
            super(fm);
            this.section = section;
        }


        @Override
        public int getCount() {
            return section.getGallerySize();
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass may hand back a fragment restored from saved state rather than a new
            // one from getItem.
            ImageFragment imageFragment = (ImageFragment) super.instantiateItem(container, position);
            fragments.put(position, imageFragment);
            return imageFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Called by FragmentStatePagerAdapter only when no fragment exists for the position; the
         * image id is fixed in the arguments so a recreated fragment reloads the same image.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ImageFragment();
            Bundle arg = new Bundle();
            arg.putString("ARG_IMAGE_ID", section.getImageId(position));
            fragment.setArguments(arg);
            return fragment;
        }

    }

    /**
     * Every button reads position through getCurrentImageId, so updating it here retargets them
     * all to the visible page and refreshes the heart.
     */
    private void setPosition(int position) {
        this.position = position;
        updateFavoriteIcon();
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it asks for READ
     * and WRITE, either directly or after a rationale dialog, and returns false so the caller does
     * not save yet. If the dialog is cancelled, nothing is requested.
     */
    private boolean checkStoragePermission() {
        Context context = getApplicationContext();

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            final Activity activity = DisplayImagePagerActivity.this;

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(true);
                builder.setTitle(context.getString(R.string.alert_request_permission_title));
                builder.setIcon(R.drawable.ic_info_black_24dp);
                builder.setMessage(context.getString(R.string.alert_request_permission_body));
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 32 is handled in onRequestPermissionsResult
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        32);
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        32);
            }
            return false;
        }
        return true;
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Immersive, not sticky: after the user swipes the bars back they stay until these flags
        // are applied again, which onWindowFocusChanged does.
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiFlags);
    }

    private void loadBannerAd() {
        adViewContainer = findViewById(R.id.ad_view_container);
        // Deferred with post, so the banner load runs on a later pass of the UI thread's message
        // queue rather than inside onCreate.
        adViewContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBanner(R.string.display_image_banner_id);
            }
        });

        // Reuses the interstitial held in MainActivity's static field instead of loading a
        // separate one here.
        interstitialAd = MainActivity.interstitialAd;
    }

    private void updateFavoriteIcon() {
        if (AppUtils.isFavorite(this,getCurrentImageId())) {
            favoriteButton.setImageResource(R.drawable.full_heart);
        } else {
            favoriteButton.setImageResource(R.drawable.empty_heart);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, so any result returned to this activity can trigger the ad.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Show the interstitial only after several back presses
        backPressCount++;
        // Presses one and two never show the ad. The third shows it and resets the count to 0 only
        // if it is loaded. If not, the count keeps rising and each later press tries again.
        if (backPressCount > 2) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                backPressCount = 0;
            }
        }
        super.onBackPressed();
        finish();
        // Enter animation "nothing" and exit "slide_bottom_out": this viewer slides down while the
        // screen beneath stays still.
        overridePendingTransition(R.anim.nothing,R.anim.slide_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.activity_display_pager_image);

        loadBannerAd();

        // Only onSaveFinished acts: it shows the interstitial once a save completes.
        this.saveCallback = new SaveImageTask.SaveCallback() {
            @Override
            public void onSaveStart() {
            }

            @Override
            public void onSaveProgress(Integer progress) {

            }

            @Override
            public void onSaveFinished() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        };


        shareButton = findViewById(R.id.share_btn);
        saveButton = findViewById(R.id.save_btn);
        setAsButton = findViewById(R.id.set_as_btn);

        favoriteButton = (ImageView) findViewById(R.id.add_favorites_btn);

        // Kept in a local so the anonymous listeners can pass the activity to the tasks and to
        // AppUtils.
        final AppCompatActivity activity = this;

        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetAsTask task = new SetAsTask(activity);
                task.execute(getCurrentImageId());
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, nothing is saved here; the save starts again from
                // onRequestPermissionsResult if the grant comes.
                if (checkStoragePermission()) {
                    SaveImageTask task = new SaveImageTask(activity, saveCallback);
                    task.execute(getCurrentImageId());
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareTask task = new ShareTask(activity);
                task.execute(getCurrentImageId());
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored favorite and sets the icon directly to match the new state.
                if (AppUtils.isFavorite(activity, getCurrentImageId())) {
                    AppUtils.removeFavorite(activity,getCurrentImageId());
                    favoriteButton.setImageResource(R.drawable.empty_heart);
                    if (wallpaperSection == null) {
                        finish();
                        overridePendingTransition(R.anim.nothing,R.anim.slide_bottom_out);
                    }
                } else {
                    AppUtils.addFavorite(activity,getCurrentImageId());
                    favoriteButton.setImageResource(R.drawable.full_heart);
                }
            }
        });

        Intent intent = getIntent();
        // Both extras default to 0 when absent. A section id with no category makes the activity
        // finish before the adapter is built.
        wallpaperSection = Category.getCategory(intent.getIntExtra("com.example.blackwalls.SECTION", 0));

        if (wallpaperSection == null) {
            finish();
            return;
        }

        position = intent.getIntExtra("com.example.blackwalls.POSITION", 0);

        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), wallpaperSection);

        // Needed because the page-change listener is added only after setCurrentItem, so the first
        // selection never reaches setPosition.
        updateFavoriteIcon();

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the ad counter and exit animation apply to the
                // on-screen arrow as well.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        // Guarded because the banner view may not exist yet.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 32: {
                // Only the first result, READ_EXTERNAL_STORAGE, is checked; on a grant the save
                // the user asked for is started at the current position.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SaveImageTask task = new SaveImageTask(this, saveCallback);
                    task.execute(getCurrentImageId());
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the hidden bars each time the window regains focus, such as after a dialog
        // closes or the user returns to the activity.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Valid only once onCreate has set wallpaperSection; position is expected to stay within
     * 0..section.getGallerySize()-1.
     */
    public String getCurrentImageId() {
        // Example: position 3 asks the section for its fourth image id, the same id getItem put
        // into page 3's arguments.
        return wallpaperSection.getImageId(position);
    }
}
