/*
 * Shows one category's live wallpaper videos in a swipeable pager and lets the user adjust
 * playback speed, toggle favorites, unlock locked walls with keys and apply the selected video as
 * the live wallpaper. The outer fragment looks up the category from the navigation index and
 * builds one page fragment per wall. Each page selection is reported to the shared WallViewModel,
 * and each page watches that selection to decide whether it should drive the single shared
 * UrlPlayer. The button bar and favorite icon are refreshed whenever the selected wall changes.
 * The on-screen back button and system back both go through one shared counter that sometimes
 * shows an interstitial.
 */
package com.qualano.alessio.topwallpapers.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import args.WallPagerFragmentArgs
import app.favorites.FavoritesViewModel
import app.favorites.WallViewModel
import app.favorites.MainViewModel
import app.loops.UrlPlayer
import com.bumptech.glide.Glide
import com.qualano.alessio.topwallpapers.MainActivity
import com.qualano.alessio.topwallpapers.R
import kotlinx.coroutines.launch
import wallpaper.BaseFragment
import wallpaper.WallpaperFiles
import wallpaper.WallpaperUtils
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import wallpaper2.Category
import wallpaper2.WallpaperItem
import com.qualano.alessio.topwallpapers.fragments.LiveWallPagerFragmentDirections.Companion as liveWallPagerDirections

/**
 * Hosts the pager and bottom controls. All view fields are bound in onViewCreated, and the click
 * handlers rely on that binding.
 */
class LiveWallPagerFragment : BaseFragment() {
    private lateinit var loadingScreen: View
    private lateinit var downloadProgress: TextView
    private lateinit var progressBar: ProgressBar

    private lateinit var viewPager: ViewPager2

    private lateinit var numKeysTextView: TextView
    private lateinit var setAsButton: View
    private lateinit var speedUpButton: View
    private lateinit var speedDownButton: View
    private lateinit var favoritesButton: ImageView
    private lateinit var watchVideoButton: View
    private lateinit var buttonBar: View

    private lateinit var gifsPagerAdapter: GifsPagerAdapter

    /**
     * Playback multiplier. It is stepped by 0.1 by the speed buttons, reset to 1 on each page
     * selection and passed to applyWallpaperToFragment when the wallpaper is applied.
     */
    private var speed = 1f
    private val args: WallPagerFragmentArgs by navArgs()
    private val wallViewModel: WallViewModel by activityViewModels()
    private val keysViewModel: MainViewModel by activityViewModels()
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()
    /**
     * Set in onViewCreated. If it is null the screen pops itself, so later code reads it with !!.
     */
    private var category: Category? = null

    companion object {
    }

    /**
     * Creates one page per wall in the category. A page receives only its image id through the
     * "ARG_IMAGE_ID" argument, which the page reads back in onCreateView.
     */
    inner class GifsPagerAdapter(
            fragment: Fragment,
            private val category: Category
    ): FragmentStateAdapter(fragment) {

        /**
         * Positions run from 0 to wallCount - 1, and createFragment expects getWall to accept each
         * of them.
         */
        override fun getItemCount(): Int = category.wallCount

        override fun createFragment(position: Int): Fragment {
            val fragment = LiveWallpaperPageFragment()
            // The id travels in the arguments bundle because the pager may recreate a page without
            // calling this constructor path.
            fragment.arguments = Bundle().apply {
                putString("ARG_IMAGE_ID", category.getWall(position).imageId)
            }
            return fragment
        }
    }

    /**
     * One pager page. It plays its video only when its surface exists and its id matches the
     * selected wall, and it shows a thumbnail and progress while loading.
     */
    class LiveWallpaperPageFragment: Fragment(), SurfaceHolder.Callback {
        /**
         * Created in onAttach and set to null in onDestroyView. While it is null, no observer is
         * registered.
         */
        private var wallLiveData: MediatorLiveData<Pair<Boolean, WallpaperItem?>>? = null
        /**
         * Becomes true in surfaceCreated and false in surfaceDestroyed when a wall is selected.
         * Both the mediator and onResume check it before playing.
         */
        private val readyState = MutableLiveData(false)

        private val wallViewModel: WallViewModel by activityViewModels()

        lateinit var imageId: String
            private set
        /**
         * Starts as the thumbnail URL and is replaced with the video URL each time play runs.
         */
        private var playerUrl: String? = null
        private var surface: Surface? = null
        /**
         * Listener handed to UrlPlayer in play. It updates this page's progress bar and hides this
         * page's loading screen.
         */
        private var player: UrlPlayer.MediaPlayerListener? = null
        private lateinit var loadingScreen: View

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Emits (surface ready, current wallpaper) whenever either of them changes.
            wallLiveData = MediatorLiveData<Pair<Boolean, WallpaperItem?>>().apply {
                addSource(readyState) { value = it to wallViewModel.wall.value }
                addSource(wallViewModel.wall) { value = (readyState.value == true) to it }
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val ret = inflater.inflate(R.layout.fragment_live_wallpaper, null)

            // Both !! throw if the page was created without the id argument that GifsPagerAdapter
            // puts in.
            imageId = arguments!!.getString("ARG_IMAGE_ID")!!
            playerUrl = WallpaperUtils.getThumbnailUrl(imageId)

            val holder = (ret.findViewById<SurfaceView>(R.id.surface_view)).holder
            holder.addCallback(this)

            loadingScreen = ret.findViewById(R.id.loading_screen)

            // The static thumbnail is loaded here so the page has an image before the video is
            // ready.
            Glide.with(requireContext())
                .load(WallpaperUtils.getThumbnailUrl(imageId))
                .into(ret.findViewById<ImageView>(R.id.imageView))

            val progressBar = ret.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.progress = 0

            player = object : UrlPlayer.MediaPlayerListener {
                override fun onBufferingUpdate(progress: Int) {
                    progressBar.progress = progress
                }

                override fun onMediaPlayerReady() {
                    // The loading screen fades one second after the player reports ready. Timer
                    // runs on its own thread, so the UI work is posted back. It is skipped if the
                    // fragment has no activity by then. The timer ends its thread once it has run.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            this@LiveWallpaperPageFragment.activity?.runOnUiThread {
                                loadingScreen.animate().alpha(0f)
                                progressBar.progress = 0
                            }
                        }
                    }, 1000L)
                }
            }

            // Playback starts only when this page's surface exists and this page's id matches the
            // selected wall. Only one page then drives the shared UrlPlayer, even though
            // ViewPager2 keeps neighbouring pages alive.
            wallLiveData?.observe(viewLifecycleOwner) { (isReady, item) ->
                if (isReady) {
                    // No selected wall means nothing should play yet.
                    if (item == null) return@observe
                    if (imageId == item.imageId) {
                        loadingScreen.visibility = View.VISIBLE
                        play(requireContext())
                    }
                }
            }

            return ret
        }

        override fun onStart() {
            super.onStart()
        }

        override fun onResume() {
            super.onResume()
            // onPause stops the player, and the observer does not fire again on resume unless a
            // value changed. Playback is therefore restarted here under the same two conditions.
            if (imageId == wallViewModel.wall.value?.imageId && readyState.value == true) {
                loadingScreen.visibility = View.VISIBLE
                play(requireContext())
            }
        }

        override fun onPause() {
            // UrlPlayer is shared by every page. Only the page holding the selected wall
            // stops it, so pausing an off-screen neighbour leaves the visible video running.
            if (wallViewModel.wall.value?.imageId == imageId) {
                stop()
            }
            super.onPause()
        }

        fun stop() {
            UrlPlayer.stop()
        }

        /**
         * The video URL is rebuilt from imageId on every call, and the surface held at that moment
         * is passed along.
         */
        fun play(context : Context) {
            playerUrl = WallpaperUtils.buildImgurVideoUrl(imageId)
            UrlPlayer.play(context, playerUrl, surface, player)
        }

        /**
         * Setting readyState makes the mediator emit (true, current wall), which can start
         * playback.
         */
        override fun surfaceCreated(holder: SurfaceHolder) {
            surface = holder.surface
            readyState.value = true
        }

        /**
         * Keeps the latest surface so a later play call uses it.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            surface = holder.surface
        }

        /**
         * The block runs only when a wall is selected. It then stops the player if this page owns
         * it and marks the page not ready, so the mediator will not try to play on a destroyed
         * surface.
         */
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            wallViewModel.wall.value?.imageId?.let {
                if (imageId == it) {
                    UrlPlayer.stop()
                }
                surface = null
                readyState.value = false
            }

        }

        override fun onDestroyView() {
            super.onDestroyView()
            // The mediator is dropped with the view. A new one is only built in onAttach.
            this.wallLiveData = null
        }

        companion object {
            private val TAG = LiveWallpaperPageFragment::class.java.simpleName
        }
    }


    /**
     * Shows the loading screen and runs the suspending apply call on this fragment's
     * lifecycleScope with the current speed. Download progress feeds the outer progress bar.
     */
    private fun setAsLiveWallpaper() {
        loadingScreen.visibility = View.VISIBLE

        lifecycleScope.launch {
            val result = wallViewModel.applyWallpaperToFragment(
                this@LiveWallPagerFragment,
                speed,
                updateProgress = {
                    this@LiveWallPagerFragment.progressBar.progress = it
                }
            )
            // The progress bar is reset and the loading screen hidden whether the apply call
            // succeeded or failed. Only a false result adds a toast.
            progressBar.progress = 0
            loadingScreen.visibility = View.GONE

            if (!result) {
                Toast.makeText(context, getString(R.string.err_wrong_img_url), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads the favorite state fresh for this imageId on every call, so the icon follows the
     * stored state rather than a cached flag.
     */
    private fun updateFavoriteIcon(item: WallpaperItem) {
        val isFav = WallpaperUtils.isFavorite(requireActivity(), item.imageId)
        val img = if (isFav) {
            R.drawable.ic_favorite_red
        } else {
            R.drawable.ic_favorite_border_white_24dp
        }
        favoritesButton.setImageResource(img)
    }

    private fun updateButtons(item: WallpaperItem) {
        // Locked items show only the watch-video button. All others show the normal button bar.
        // The two are always opposite.
        val isLocked = keysViewModel.isWallLocked(item)
        buttonBar.visibility = if (isLocked) View.INVISIBLE else View.VISIBLE
        watchVideoButton.visibility = if (isLocked) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Lives in MainActivity, so the count carries over between visits to this screen.
     */
    private val backCounter: AtomicInteger
        get() = MainActivity.counter

    /**
     * Holds the last speed toast so the next speed press can cancel it before showing a new one.
     * This stops toasts from queuing up.
     */
    private var toast: Toast? = null
    /**
     * Builds the unlock confirmation. With numKeys above 1 the sentence includes the count;
     * otherwise the one-time wording is used. Yes redeems the wall and refreshes the buttons at
     * once, so watchVideoButton hides without waiting for a new wall value.
     */
    private fun createDialog(item: WallpaperItem): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        val view = layoutInflater.inflate(R.layout.dialog_layout, null)
        builder.setView(view)

        // Only reachable after onViewCreated has set the category, so !! holds here.
        val category = category!!

        if (category.numKeys > 1) {
            view.findViewById<TextView>(R.id.dialogSentence).text =
                getString(R.string.s_same_s_dialog_second_form, category.numKeys)
        } else {
            view.findViewById<TextView>(R.id.dialogSentence).text =
                getString(R.string.s_same_s_dialog_one_time)
        }

        view.findViewById<TextView>(R.id.dialogAction).text = getString(R.string.change_it)

        val dialog = builder.create()

        view.findViewById<View>(R.id.dialog_yes_btn).setOnClickListener {
            keysViewModel.redeemWall(item)
            updateButtons(item)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.dialog_no_btn).setOnClickListener { dialog.dismiss() }

        // A transparent window background means only the inflated dialog layout is drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    // Every few back navigations an interstitial is shown and the counter restarts.
    private fun goBackAndMaybeAd() {
        // Example: starting from 0, the seventh back press raises the counter to 7, which is above
        // 6. Navigation happens, the ad is requested and the counter returns to 0.
        if (backCounter.incrementAndGet() > 6) {
            findNavController().navigateUp()
            (activity as MainActivity?)?.showInterstitialAd()
            backCounter.set(0)
        } else {
            findNavController().navigateUp()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The category is resolved from the navigation argument. An index with no category leaves
        // the screen at once.
        category = wallViewModel.getCategoryAt(args.categoryIndex)
        if (category == null) {
            findNavController().popBackStack()
            return
        }

        val contentFrame = view.findViewById<FrameLayout>(R.id.content_frame)
        bannerContainer = contentFrame
        // The title is set in a post so it runs after the banner container has been laid out.
        bannerContainer!!.post {
            setTitle(R.string.set_wall)
        }

        buttonBar = view.findViewById(R.id.bottom_buttons_bar)
        watchVideoButton = view.findViewById(R.id.watch_video_button)
        numKeysTextView = view.findViewById(R.id.num_keys)
        // The category is non-null here because of the early return above.
        numKeysTextView.text = category?.numKeys.toString()
        setAsButton = view.findViewById(R.id.set_wall_as)
        loadingScreen = view.findViewById(R.id.loading_screen)
        downloadProgress = view.findViewById(R.id.download_progress)
        progressBar = view.findViewById(R.id.progressBar)
        progressBar.progress = 0

        setAsButton.setOnClickListener { setAsLiveWallpaper() }

        gifsPagerAdapter = GifsPagerAdapter(this, category!!)
        viewPager = view.findViewById(R.id.view_pager)
        viewPager.adapter = gifsPagerAdapter

        // This fires immediately if a wall is already selected, so the buttons and icon match the
        // starting page.
        wallViewModel.wall.observe(viewLifecycleOwner) {
            updateButtons(it)
            updateFavoriteIcon(it)
        }
        // A wall must already be selected before this screen opens, or the !! throws. The jump
        // happens without animation and before the page callback is registered, so it does not
        // reset speed or re-select the wall.
        viewPager.setCurrentItem(wallViewModel.wall.value!!.position, false)

        viewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Only the field is reset here. The player's speed is not set back on page change.
                speed = 1f
                val item = category!!.getWall(position)
                wallViewModel.selectWall(item)
            }
        })

        speedUpButton = view.findViewById(R.id.fastButton)
        speedDownButton = view.findViewById(R.id.slowButton)
        favoritesButton = view.findViewById(R.id.favoritesButton)

        speedUpButton.setOnClickListener {
            toast?.cancel()
            // The speed is capped at 10 and the toast shows it to two decimals. Example: from 1.0,
            // one press gives 1.1 and the toast shows "1.10 x".
            if (speed >= 10) {
                toast = Toast.makeText(context, "Can't get faster!", Toast.LENGTH_SHORT)
            } else {
                speed += 0.1f
                toast = Toast.makeText(
                        context, "${"%.2f".format(speed)} x",
                        Toast.LENGTH_SHORT
                )
                UrlPlayer.setSpeed(speed)
            }
            toast?.show()
        }

        speedDownButton.setOnClickListener {
            toast?.cancel()
            // The lower bound is 0.1. Each allowed press lowers the speed by 0.1 and sends it to
            // UrlPlayer.
            if (speed <= 0.1) {
                toast = Toast.makeText(context, "Can't get slower!", Toast.LENGTH_SHORT)
            } else {
                speed -= 0.1f
                toast =
                    Toast.makeText(context, "${"%.2f".format(speed)} x", Toast.LENGTH_SHORT)
                UrlPlayer.setSpeed(speed)
            }
            toast?.show()
        }

        favoritesButton.setOnClickListener {
            // With no selected wall the press does nothing.
            val item = wallViewModel.wall.value ?: return@setOnClickListener
            if (WallpaperUtils.isFavorite(requireActivity(), item.imageId)) {
                favoritesViewModel.removeFavorite(requireActivity(), item)
            } else {
                favoritesViewModel.addFavorite(requireActivity(), item)
            }
            // The icon is refreshed straight away instead of waiting for the wall observer,
            // because toggling a favorite does not change the selected wall.
            updateFavoriteIcon(item)
        }

        view.findViewById<View>(R.id.backButton).setOnClickListener { goBackAndMaybeAd() }

        watchVideoButton.setOnClickListener {
            // With enough keys for the category, a dialog asks to unlock the wall. Otherwise the
            // keys screen opens.
            if (keysViewModel.hasEnoughKeys(category!!)) {
                wallViewModel.wall.value?.let { createDialog(it).show() }
            } else {
                val navController = findNavController()
                // Navigate only while this screen is still the current destination.
                if (navController.currentDestination?.id == R.id.liveWallPagerFragment) {
                    navController.navigate(
                        liveWallPagerDirections.toKeys()
                    )
                }
            }
        }
    }

    /**
     * Inflates the pager layout. Views are bound later in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_wall_pager, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tying the callback to this fragment means it is only active while the fragment is
        // started, so system back uses the same ad counter as the on-screen button.
        requireActivity().onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBackAndMaybeAd()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result SET_LIVE_WALLPAPER_REQUEST, once the wallpaper is set, copies the prepared
        // wallpaper file over the target, which is overwritten. A copy failure shows the error
        // and no ad.
        if (requestCode == MainActivity.SET_LIVE_WALLPAPER_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // The copy overwrites the destination file if it already exists.
                WallpaperFiles.getWallpaperFile(requireContext()).copyTo(WallpaperFiles.getWallpaperFile(requireContext(), false), true)
                (activity as MainActivity?)?.showInterstitialAd()
            } catch (e: IOException) {
                e.printStackTrace()
                showMessage(R.string.error_text)
            }
        } else {
            // Any other request or a non-OK result goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
