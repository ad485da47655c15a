/*
 * Shows one favorite wallpaper full screen and lets the user set it as wallpaper, share it, export
 * it or toggle its favorite state. The favorite comes from the activity-scoped
 * FavoritesViewModel's selectedFavorite. If none is selected, the screen navigates up at once.
 * Each button hands its action to the view model, and the star icon mirrors
 * WallpaperUtils.isFavorite. Export first needs storage permission. When a request has to be made,
 * the export runs later in onRequestPermissionsResult once the first permission is granted.
 */
package com.qualano.alessio.topwallpapers.fragments

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.qualano.alessio.topwallpapers.R
import app.favorites.FavoritesViewModel
import kotlinx.coroutines.launch
import wallpaper.WallpaperUtils
import wallpaper2.WallpaperItem

class WallFragment : Fragment() {
    companion object

    /**
     * activityViewModels gives every fragment of the same activity one shared instance, which is
     * how the selected favorite reaches this screen.
     */
    private val viewModel: FavoritesViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated only when a favorite is selected, so reading it before then, or
     * after the early navigateUp, throws.
     */
    private lateinit var currentFavorite: WallpaperItem
    private var favoriteButton: ImageView? = null
    private lateinit var mShareBtn: View
    private lateinit var mSaveBtn: View
    private lateinit var mSetAsBtn: View

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it starts a
     * request, showing an explanation dialog first if the system asks for a rationale, and returns
     * false so the caller skips the export for now.
     */
    private fun ensureStoragePermission(): Boolean {
        val activity = requireActivity()
        val context = requireContext()

        val permission = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                // The request is sent only from the positive button, so cancelling the dialog
                // makes no request and nothing is exported.
                AlertDialog.Builder(context)
                    .apply {
                        setCancelable(true)
                        setTitle(context.getString(R.string.permission_write_granted_title))
                        setIcon(R.drawable.ic_wallpaper)
                        setMessage(context.getString(R.string.permission_write_granted_message))
                        setPositiveButton(
                            android.R.string.yes
                        ) { _, _ ->
                            requestPermissions(
                                arrayOf(
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ),
                                WallPagerFragment.PERMISSIONS_FOR_WRITING_REQUEST_CODE
                            )
                        }
                    }
                    .create()
                    .show()
            } else {
                // Uses WallPagerFragment's request code, the same code onRequestPermissionsResult
                // here compares against.
                requestPermissions(
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    WallPagerFragment.PERMISSIONS_FOR_WRITING_REQUEST_CODE
                )
            }
            return false
        }

        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once; a later change to selectedFavorite does not refresh this screen.
        val favorite = viewModel.selectedFavorite.value
        if (favorite == null) {
            // Returns before any view is wired, so currentFavorite and the buttons stay unset.
            findNavController().navigateUp()
            return
        }
        currentFavorite = favorite
        // Captured by the favorite toggle below, so the toggle always acts on this one image id.
        val wallpaperId = currentFavorite.imageId

        mShareBtn = view.findViewById(R.id.share)
        mSaveBtn = view.findViewById(R.id.save)
        mSetAsBtn = view.findViewById(R.id.setAs)
        favoriteButton = view.findViewById(R.id.wall)

        mSetAsBtn.setOnClickListener {
            viewModel.setSelectedFavoriteAsWallpaper()
        }
        mSaveBtn.setOnClickListener {
            if (ensureStoragePermission()) {
                // The export runs in a coroutine on the fragment's lifecycleScope, and its Boolean
                // result picks the success or failure toast.
                lifecycleScope.launch {
                    val exported = viewModel.exportSelectedFavorite()
                    if (exported) {
                        Toast.makeText(context, getString(R.string.favorites_export_success), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, getString(R.string.favorites_export_failure), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        mShareBtn.setOnClickListener {
            viewModel.shareSelectedFavorite()
        }
        // The toggle checks the stored favorite state rather than the icon. For example, if the id
        // is already a favorite, a tap removes it and shows the off star.
        favoriteButton!!.setOnClickListener {
            if (WallpaperUtils.isFavorite(requireActivity(), wallpaperId)) {
                viewModel.removeFavorite(requireActivity(), currentFavorite)
                favoriteButton!!.setImageResource(R.drawable.ic_star_off)
            } else {
                viewModel.addFavorite(requireActivity(), currentFavorite)
                favoriteButton!!.setImageResource(R.drawable.ic_star_on)
            }
        }
        // Sets the initial star, which needs both currentFavorite and favoriteButton assigned
        // above.
        updateFavoriteIcon()

        val imageView: ImageView = view.findViewById(R.id.fragment_content)
        val url = WallpaperUtils.buildImgurUrl(wallpaperId)
        // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result on disk.
        Glide.with(this)
            .load(url)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .into(imageView)
    }

    private fun updateFavoriteIcon() {
        val activity = requireActivity()
        val wallpaperId = currentFavorite.imageId
        if (WallpaperUtils.isFavorite(activity, wallpaperId)) {
            favoriteButton!!.setImageResource(R.drawable.ic_star_on)
        } else {
            favoriteButton!!.setImageResource(R.drawable.ic_star_off)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The request code must match the code passed to requestPermissions in
        // ensureStoragePermission; any other code falls through to the base handler.
        if (requestCode == WallPagerFragment.PERMISSIONS_FOR_WRITING_REQUEST_CODE) {
            // Only the first result is checked, which matches READ_EXTERNAL_STORAGE as the first
            // entry in the requested array. A denial or an empty result shows nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lifecycleScope.launch {
                    val exported = viewModel.exportSelectedFavorite()
                    if (exported) {
                        Toast.makeText(context, getString(R.string.favorites_export_success), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, getString(R.string.favorites_export_failure), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
