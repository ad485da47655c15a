/*
 * Shows the wallpapers of one category in a swipeable pager, with buttons to set, save, share and
 * favorite the wallpaper currently selected in the activity-scoped WallViewModel. The category
 * comes from the navigation argument's index, and a missing category sends the user back at once.
 * Swiping to a page calls viewModel.selectWall, and the observed wall LiveData then refreshes the
 * favorite icon, so every button acts on the page on screen. Saving first needs storage
 * permission, and a granted request resumes the save in onRequestPermissionsResult. Both the back
 * button and system back go through popBackWithAd, and each page is an ImageFragment that loads
 * one image id with Glide.
 */
package com.qualano.alessio.topwallpapers.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import args.WallPagerFragmentArgs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.qualano.alessio.topwallpapers.MainActivity
import com.qualano.alessio.topwallpapers.R
import kotlinx.coroutines.launch
import wallpaper2.Category
import wallpaper2.WallpaperItem
import app.favorites.FavoritesViewModel
import app.favorites.WallViewModel
import wallpaper.BaseFragment
import wallpaper.WallpaperUtils

class WallPagerFragment : BaseFragment() {

    companion object {
        /**
         * Passed to requestPermissions and matched again in onRequestPermissionsResult to tell
         * this request's results from any others.
         */
        const val PERMISSIONS_FOR_WRITING_REQUEST_CODE: Int = 32
        /**
         * Bundle key written by ImagesPagerAdapter.createFragment and read by
         * ImageFragment.onCreateView, so both must use this constant.
         */
        private const val EXTRAS_IMAGE_ID = "ARG_IMAGE_ID"
    }


    private val navArgs: WallPagerFragmentArgs by navArgs()


    /**
     * Scoped to the activity, so the selected wall and the categories are shared with other
     * fragments of the same activity.
     */
    private val viewModel by activityViewModels<WallViewModel>()
    private val favoritesViewModel by activityViewModels<FavoritesViewModel>()

    // UI
    private lateinit var mFavoritesBtn: ImageView
    private lateinit var mShareBtn: View
    private lateinit var mSaveBtn: View
    private lateinit var mViewPager: ViewPager2

    //Adapter
    private lateinit var mImagesPagerAdapter: ImagesPagerAdapter

    /**
     * Set in onViewCreated, which leaves the screen before binding any view when this is null.
     */
    private var mCategory: Category? = null


    private lateinit var mSetAsBtn: View

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it starts a
     * request for read and write, after a rationale dialog when needed, and returns false so the
     * caller does not save yet. Cancelling the dialog requests nothing.
     */
    private fun hasStoragePermission(): Boolean {
        val activity = requireActivity()
        val context = requireContext()
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(
                context,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                val alertDialogBuilder = AlertDialog.Builder(context).apply {
                    setCancelable(true)
                    setTitle(context.getString(R.string.permission_storage_title))
                    setIcon(R.drawable.ic_info)
                    setMessage(context.getString(R.string.permission_storage_desc))
                    // Only the positive button issues the request; the dialog has no negative
                    // button.
                    setPositiveButton(android.R.string.yes) { _, _ ->
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            PERMISSIONS_FOR_WRITING_REQUEST_CODE
                        )
                    }
                }
                alertDialogBuilder.create().show()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    PERMISSIONS_FOR_WRITING_REQUEST_CODE
                )
            }
        } else {
            return true
        }
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_pager_wallpaper, container, false)

    private fun setupHeader(view: View) {
        // The title is queued with post so it is set once the container is attached.
        bannerContainer = view.findViewById<FrameLayout>(R.id.adView)
        bannerContainer?.post {
            setTitle(R.string.app_name_full)
        }
    }

    /**
     * Increment the counter, go back and show a full screen ad once the counter passes 6
     */
    private fun popBackWithAd() {
        // Example: when the counter holds 6, incrementAndGet gives 7, which is above 6, so the
        // screen pops, the interstitial shows and the counter resets to 0. After a reset, the ad
        // comes on every seventh pop.
        if (MainActivity.counter.incrementAndGet() > 6) {
            findNavController().popBackStack()
            (activity as MainActivity?)?.showInterstitialAd()
            MainActivity.counter.set(0)
        } else {
            findNavController().popBackStack()
        }
    }

    private fun updateFavoriteIcon(wall: WallpaperItem) {
        // Favorite state is read from WallpaperUtils by imageId each time, not kept in this
        // fragment.
        val isFavorite = WallpaperUtils.isFavorite(requireActivity(), wall.imageId)
        mFavoritesBtn.setImageResource(
            if (isFavorite) R.drawable.ic_favorite_enabled else R.drawable.ic_favorite_disabled
        )
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        //region PERMISSIONS_FOR_WRITING
        if (requestCode == PERMISSIONS_FOR_WRITING_REQUEST_CODE) {
            // Only the first result is checked; it belongs to READ_EXTERNAL_STORAGE, the first
            // entry of the requested array. On denial nothing happens.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lifecycleScope.launch {
                    // Runs in lifecycleScope, so it is cancelled if the fragment is destroyed.
                    // Success shows the interstitial, failure a toast.
                    val result = viewModel.saveSelectedWall()
                    if (result)
                        (activity as MainActivity?)?.showInterstitialAd()
                    else
                        Toast.makeText(
                            context,
                            getString(R.string.wall_saved_unsuccessfully),
                            Toast.LENGTH_SHORT
                        ).show()
                }
            }
            return
        }
        //endregion
        else {
            // Request codes other than this one go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getCategoryAt can yield null for the given index; the early return keeps the lateinit
        // views and the adapter unset in that case.
        mCategory = viewModel.getCategoryAt(navArgs.categoryIndex)
        if (mCategory == null) {
            findNavController().navigateUp()
            return
        }
        setupHeader(view)

        //region BIND VIEWS
        mShareBtn = view.findViewById(R.id.wallpaper_action_share)
        mSaveBtn = view.findViewById(R.id.wallpaper_save)
        mSetAsBtn = view.findViewById(R.id.wallpaper_setAs)
        mFavoritesBtn = view.findViewById(R.id.appbar_wallpaper_favorites)
        //endregion

        //region SETUP
        mSetAsBtn.setOnClickListener {
            // Set-as and share take no argument; they act on whatever wall the view model
            // currently has selected.
            viewModel.setWallpaper()
        }

        mSaveBtn.setOnClickListener {
            if (hasStoragePermission()) {
                lifecycleScope.launch {
                    val result = viewModel.saveSelectedWall()
                    if (result)
                        (activity as MainActivity?)?.showInterstitialAd()
                    else
                        Toast.makeText(
                            context,
                            getString(R.string.wall_saved_unsuccessfully),
                            Toast.LENGTH_SHORT
                        ).show()
                }

            }
        }

        mShareBtn.setOnClickListener {
            viewModel.shareWall()
        }

        mFavoritesBtn.setOnClickListener {
            // Does nothing when no wall is selected; otherwise toggles the wall between added and
            // removed.
            viewModel.wall.value?.let { wall ->
                if (WallpaperUtils.isFavorite(requireActivity(), wall.imageId))
                    favoritesViewModel.removeFavorite(requireActivity(), wall)
                else
                    favoritesViewModel.addFavorite(requireActivity(), wall)
                // Refreshed here directly, since toggling a favorite does not change
                // viewModel.wall and so does not fire the observer.
                updateFavoriteIcon(wall)
            }
        }
        //endregion

        mImagesPagerAdapter = ImagesPagerAdapter(requireActivity(), mCategory!!) //Non-null since previously checked

        // Fires on every page selection and once with the current value when the view starts.
        viewModel.wall.observe(viewLifecycleOwner, Observer<WallpaperItem> {
            updateFavoriteIcon(it)
        })


        mViewPager = view.findViewById(R.id.pager_wallpaper)
        mViewPager.adapter = mImagesPagerAdapter
        // Needs a wall already selected before this screen opens, or the !! throws. Its position
        // opens the pager on that page, and false skips the scroll animation.
        mViewPager.setCurrentItem(viewModel.wall.value!!.position, false)

        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Maps the page index back to a wall of the category; a null result leaves the
                // selection unchanged.
                mCategory?.getWall(position)?.let { nextWall -> viewModel.selectWall(nextWall) }
            }
        })

        //region AD
        view.findViewById<View>(R.id.button_action_back).setOnClickListener {
            popBackWithAd()
        }
        //endregion


    }

    /**
     * Shows the interstitial after any activity result, whatever its request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (activity as MainActivity?)?.showInterstitialAd()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, so it handles back only while the
        // fragment is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                popBackWithAd()
            }
        })
    }

    /**
     * Builds one page per wall in the category. It passes only the image id to each page, and the
     * pages live in the activity's fragment manager.
     */
    class ImagesPagerAdapter(
        fragmentActivity: FragmentActivity,
        private val mCategory: Category
    ) :
        FragmentStateAdapter(fragmentActivity) {

        /**
         * The number of pages to show..
         * @return The number of pages to show.
         */
        override fun getItemCount(): Int = mCategory.wallCount

        override fun createFragment(position: Int): Fragment {
            val imageFragment = ImageFragment()
            val args = Bundle();
            args.putString(EXTRAS_IMAGE_ID, mCategory.getImageId(position))
            imageFragment.arguments = args
            return imageFragment
        }
    }

    /**
     * Inflates one page and loads the image for its id into the ImageView through Glide. The URL
     * comes from WallpaperUtils.buildImgurUrl, disk caching is set to ALL, and the request is tied
     * to this fragment's lifecycle.
     */
    class ImageFragment : Fragment() {

        companion object {}

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val layout = inflater.inflate(R.layout.picture_fragment, container, false)
            val arguments = this.arguments

            val imageView = layout.findViewById<ImageView>(R.id.picture_image_view)
            // Both !! throw unless the adapter set the argument; fragments that are recreated keep
            // their arguments, so the id survives restoration.
            val imageId = arguments!!.getString(EXTRAS_IMAGE_ID)!!
            val url = WallpaperUtils.buildImgurUrl(imageId)

            Glide.with(this)
                .load(url)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(imageView)
            return layout
        }
    }
}
