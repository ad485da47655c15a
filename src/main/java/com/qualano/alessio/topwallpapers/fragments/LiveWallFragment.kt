/*
 * Previews the selected favorite as a looping video drawn onto a SurfaceView. The user can change
 * playback speed, toggle favorite status and set the clip as a live wallpaper. onViewCreated reads
 * the favorite from the activity-scoped view model, wires the buttons and builds a listener that
 * fills the buffering bar and hides the preview overlay once the player is ready. Playback runs
 * through the shared UrlPlayer, started in surfaceCreated and stopped in surfaceDestroyed, so
 * currentFavorite and progressListener must be set before the surface appears. When the chooser
 * returns RESULT_OK, the prepared file is copied over the wallpaper file.
 */
package com.qualano.alessio.topwallpapers.fragments

import android.app.Activity
import app.favorites.FavoritesViewModel
import app.loops.UrlPlayer
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.qualano.alessio.topwallpapers.MainActivity
import com.qualano.alessio.topwallpapers.R
import kotlinx.coroutines.launch
import wallpaper.WallpaperFiles
import wallpaper.WallpaperUtils
import wallpaper2.WallpaperItem
import java.io.IOException

class LiveWallFragment : Fragment(), SurfaceHolder.Callback {

    private val viewModel: FavoritesViewModel by activityViewModels()
    private lateinit var currentFavorite: WallpaperItem

    /**
     * Starts at 1x and moves in 0.1 steps; the same value goes to UrlPlayer and to the wallpaper
     * setter, so the wallpaper plays at the previewed speed.
     */
    private var speedMultiplier = 1f

    private lateinit var mSpeedUp: View
    private lateinit var mSpeedDown: View
    private lateinit var mFavoritesBtn: ImageView
    private lateinit var mSetAsBtn: View
    private var previewOverlay: View? = null
    private lateinit var bigProgressBar: ProgressBar
    private lateinit var bigLoadingScreen: View

    private var surface: Surface? = null
    private var progressListener: UrlPlayer.MediaPlayerListener? = null

    /**
     * Kept so each tap cancels the previous toast before showing the next, and rapid taps do not
     * queue toasts.
     */
    private var currentToast: Toast? = null

    private fun increaseSpeed(view: View) {
        currentToast?.cancel()

        // The limit is checked before stepping, so the multiplier is not raised once it is at or
        // above 10.
        if (speedMultiplier >= 10.0)
            currentToast = Toast.makeText(context, "Can't get faster!", Toast.LENGTH_SHORT)
        else {
            // The text is formatted before the step, so it shows the old speed: at 1.0 the toast
            // reads "1.00 x" while the player is set to 1.1.
            val s = String.format("%.2f", speedMultiplier)
            currentToast = Toast.makeText(context, "$s x", Toast.LENGTH_SHORT)
            speedMultiplier+=0.1f
            UrlPlayer.setSpeed(speedMultiplier)
        }

        currentToast?.show()
    }

    private fun decreaseSpeed(view: View) {
        currentToast?.cancel()

        // Stepping down stops once the multiplier is at or below 0.1, so it never reaches zero or
        // goes negative.
        if (speedMultiplier <= 0.1)
            currentToast = Toast.makeText(context, "Can't get slower!", Toast.LENGTH_SHORT)
        else {
            val s = String.format("%.2f", speedMultiplier)
            currentToast = Toast.makeText(context, "$s x", Toast.LENGTH_SHORT)
            speedMultiplier-=0.1f
            UrlPlayer.setSpeed(speedMultiplier)
        }

        currentToast?.show()
    }

    private fun toggleFavorite(view: View) {
        // Status is read from storage on every tap rather than cached; updateFavoriteIcon reads
        // the same source after the change.
        val isFavorite = WallpaperUtils.isFavorite(requireActivity(), currentFavorite.imageId)

        if (isFavorite)
            viewModel.removeFavorite(requireActivity(), currentFavorite)
        else
            viewModel.addFavorite(requireActivity(), currentFavorite)

        updateFavoriteIcon()
    }

    private fun setAsWallpaper(view: View) {
        // The loading screen is shown before the coroutine starts and hidden at its end, whether
        // or not setting succeeded.
        bigLoadingScreen.visibility = View.VISIBLE
        bigProgressBar.progress = 0

        lifecycleScope.launch {
            // Suspends until the view model finishes; each progress callback writes straight to
            // the big bar, and a false result shows the download error toast.
            val setAsResult = viewModel.setSelectedFavoriteAsLiveWallpaper(this@LiveWallFragment, speedMultiplier) { progress ->
                bigProgressBar.progress = progress
            }

            if (!setAsResult) {
                Toast.makeText(context, getString(R.string.fileDownloadError), Toast.LENGTH_SHORT).show()
            }

            bigLoadingScreen.visibility = View.GONE
        }
    }

    private fun navigateUp(view: View) {
        findNavController().navigateUp()
    }

    private fun updateFavoriteIcon() {
        val isFavorite = WallpaperUtils.isFavorite(requireActivity(), currentFavorite.imageId)

        if (isFavorite)
            mFavoritesBtn.setImageResource(R.drawable.ic_star_24dp)
        else
            mFavoritesBtn.setImageResource(R.drawable.ic_star_border_24dp)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no selected favorite the fragment pops back and returns before any lateinit field
        // is set or the surface callback is registered, so surfaceCreated never reads an unset
        // currentFavorite.
        val fav = viewModel.selectedFavorite.value
        if (fav == null) {
            findNavController().popBackStack()
            return
        }
        currentFavorite = fav

        //Surface
        val surfaceView = view.findViewById<SurfaceView>(R.id.surfaceView)
        // Registering here makes surfaceCreated start playback once the SurfaceView's surface
        // exists.
        surfaceView.holder.addCallback(this)

        //mSpeedUp
        mSpeedUp = view.findViewById(R.id.speedUpButton)
        mSpeedDown = view.findViewById(R.id.speedDownButton)
        mFavoritesBtn = view.findViewById(R.id.favoritesButton)

        mSpeedUp.setOnClickListener(::increaseSpeed)
        mSpeedDown.setOnClickListener(::decreaseSpeed)
        updateFavoriteIcon()
        mFavoritesBtn.setOnClickListener(::toggleFavorite)

        bigLoadingScreen = view.findViewById(R.id.bigLoadingScreen)
        bigProgressBar = view.findViewById(R.id.bigProgressBar)
        bigProgressBar.progress = 0

        //mSetAsBtn
        mSetAsBtn = view.findViewById(R.id.setAsButton)
        mSetAsBtn.setOnClickListener(::setAsWallpaper)

        previewOverlay = view.findViewById(R.id.previewOverlay)
        val progressBar = view.findViewById<ProgressBar>(R.id.mediumProgressBar)
        progressBar.progress = 0

        // Stored in a field so surfaceCreated can hand it to the player; onBufferingUpdate uses
        // the seconds value directly as the bar's progress.
        progressListener = object: UrlPlayer.MediaPlayerListener {
            override fun onBufferingUpdate(seconds: Int) {
                progressBar.progress = seconds
            }

            override fun onMediaPlayerReady() {
                // Hides the overlay only when the player reports ready, revealing the video
                // beneath.
                previewOverlay!!.visibility = View.GONE
            }
        }

        // Loads the thumbnail for the same imageId that surfaceCreated uses to build the video
        // URL.
        Glide.with(requireContext())
            .load(WallpaperUtils.getThumbnailUrl(currentFavorite.imageId))
            .into(view.findViewById<ImageView>(R.id.previewImage))

        //Upper pane
        view.findViewById<View>(R.id.upButton).setOnClickListener(::navigateUp)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A chooser left without setting the wallpaper keeps the old file.
        if (requestCode == MainActivity.SET_LIVE_WALLPAPER_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // The downloaded file overwrites the wallpaper file; an IOException leaves the old
                // file and says so.
                WallpaperFiles.getWallpaperFile(requireContext()).copyTo(
                    WallpaperFiles.getWallpaperFile(requireContext(), false),
                    true
                )
                Toast.makeText(
                    context,
                    "The Live Wallpaper has been set!",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, getString(R.string.error_text), Toast.LENGTH_SHORT).show()
            }
        } else {
            // Any other request, or a chooser result other than RESULT_OK, goes to the base
            // fragment.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain every id that onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false)
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Keeps the stored surface current on size or format changes; playback is not restarted
        // here.
        this.surface = surfaceHolder.surface
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        this.surface = surfaceHolder.surface
        val url = WallpaperUtils.buildImgurVideoUrl(currentFavorite.imageId)
        // Builds the video URL from the favorite's imageId and plays it into the new surface at
        // the player's current speed setting.
        UrlPlayer.play(context, url, surface, progressListener)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // The reference is dropped and the player stopped so nothing draws into a surface after it
        // is destroyed.
        surface = null
        UrlPlayer.stop()
    }
}
