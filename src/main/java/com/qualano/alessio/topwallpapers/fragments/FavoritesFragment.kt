/*
 * Favorites are loaded from the activity-scoped FavoritesViewModel into a three-column grid, and
 * each drag is sent back to that view model. The start button runs the loop setup in a fixed
 * order. The loading screen is shown first. Then the interval dialog turns the pickers into
 * milliseconds and picks a favorites list. The interval is saved, the list is exported in a
 * coroutine with progress text, and the system live wallpaper chooser opens. A RESULT_OK for
 * request 38 then activates the preview loop. The dialog view is inflated in onCreateView, so the
 * lookups in onViewCreated depend on that call having run first.
 */
package com.qualano.alessio.topwallpapers.fragments

import app.adapters.FavoritesAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.qualano.alessio.topwallpapers.R
import com.qualano.alessio.topwallpapers.service.LoopLiveWallpaperService
import com.qualano.alessio.topwallpapers.service.LoopWallpaperService
import app.favorites.FavoritesViewModel
import app.favorites.MainViewModel
import kotlinx.coroutines.launch
import wallpaper2.WallpaperItem
import com.qualano.alessio.topwallpapers.fragments.FavoritesFragmentDirections.Companion as favoritesDirections
import wallpaper.WallpaperUtils
import wallpaper.WallpaperUtils.WallpaperType

/**
 * [FavoritesFragment] shows the saved favorite wallpaper items in a grid using a GridLayoutManager.
 * If the clicked item is a gif or mp4, it navigates to the live wallpaper screen, otherwise to the static one.
 * Items can be reordered by dragging them.
 * It also sets up the favorite wallpapers as an automatic loop, using [LoopWallpaperService]/[LoopLiveWallpaperService]
 * in [openWallpaperChooser]. The loop interval is stored with [WallpaperUtils.saveLoopInterval].
 */

class FavoritesFragment : Fragment() {

    /**
     * Radio group for choosing live or static favorites; it is visible only when the saved
     * favorites are MIXED.
     */
    private lateinit var autoChangeWallTypeGroup: View
    /**
     * Inflated once per view creation and reused by every auto-change dialog, so all the dialog
     * widget fields below point into this one view.
     */
    private lateinit var autoChangeDialogView: View
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLayoutManager: GridLayoutManager
    private lateinit var mAdapter: FavoritesAdapter
    private lateinit var loadingScreen: View
    private lateinit var mLoadingText: TextView
    private lateinit var startButton: View
    private lateinit var autoChangeCancelBtn: View
    private lateinit var hoursNumberPicker: NumberPicker
    private lateinit var minutesNumberPicker: NumberPicker
    private lateinit var autoChangeConfirmLoopBtn: View


    /**
     * Both view models are scoped to the host activity, so they outlive this fragment's view and
     * are shared with other fragments of the same activity.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()


    /**
     * The selection is stored before navigating, and isAnimated alone picks the live or the static
     * destination.
     */
    private fun onWallpaperClicked(model: WallpaperItem) {
        favoritesViewModel.setSelectedFavorite(model)
        val direction = if (model.isAnimated) {
            favoritesDirections.toLiveWall()
        } else {
            favoritesDirections.toWall()
        }
        findNavController().navigate(direction)
    }

    /**
     * The grid and start button are hidden until one of three paths restores them:
     * onErrorConfirmed, onAutoChangeCancelled or the end of the startWallpaperLoop coroutine.
     */
    private fun onStartClicked() {
        loadingScreen.visibility = View.VISIBLE
        mRecyclerView.visibility = View.INVISIBLE
        startButton.visibility = View.INVISIBLE
        showAutoChangeDialog()
    }

    private fun submitWallpapers(wallpapers: List<WallpaperItem>) {
        mAdapter.setItems(wallpapers)
    }

    /**
     * Only STATIC maps to LoopWallpaperService; LIVE, MIXED and any other type map to
     * LoopLiveWallpaperService. The intent asks the system chooser to preselect that component.
     */
    private fun openWallpaperChooser(wallpaperType: WallpaperType) {
        val serviceClass = when (wallpaperType) {
            WallpaperType.STATIC -> LoopWallpaperService::class.java
            else -> LoopLiveWallpaperService::class.java
        }
        val wallpaperIntent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        wallpaperIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(requireContext(), serviceClass))
        // The result is handled in onActivityResult.
        startActivityForResult(wallpaperIntent, 38)
    }

    private fun showErrorDialog(@StringRes errorTextId: Int) {
        // The error can arise while the fragment is detached, and then no dialog is shown; the OK
        // button puts the grid back.
        if (isAdded) {
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(true)
            builder.setTitle(getString(R.string.error_text))
            builder.setIcon(R.drawable.ic_error_red_24dp)
            builder.setMessage(getString(errorTextId))
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                onErrorConfirmed()
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun onErrorConfirmed() {
        loadingScreen.visibility = View.INVISIBLE
        mRecyclerView.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE
    }

    /**
     * The dialog is not cancelable, so only the confirm and cancel buttons close it. The wallpaper
     * type is read once here and handed to the confirm handler. The listeners are set again on
     * each call because each call builds a new dialog.
     */
    private fun showAutoChangeDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setView(autoChangeDialogView)
        val wallType = WallpaperUtils.getWallpaperType(requireContext())
        autoChangeWallTypeGroup.visibility = if(wallType == WallpaperType.MIXED) View.VISIBLE else View.GONE
        val dialog = builder.create()
        autoChangeConfirmLoopBtn.setOnClickListener {
            onAutoChangeConfirmed(dialog, wallType, it)
        }
        autoChangeCancelBtn.setOnClickListener {
            onAutoChangeCancelled(dialog)
        }
        // Transparent window background so only the inflated layout's own background shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The reused view may still be attached to the previous dialog's window, and a View can
        // have only one parent, so it is detached before the new dialog adds it.
        val parent = autoChangeDialogView.parent as ViewGroup?
        parent?.removeView(autoChangeDialogView)
        dialog.show()
    }

    private fun onAutoChangeConfirmed(dialog: AlertDialog, wallType: WallpaperType, view: View) {
        dialog.dismiss()
        // Hours and minutes become milliseconds. For example, 1 h 30 min gives 30*60000 +
        // 3600000*1 = 5400000. The picker ranges keep the result between 60000 (0 h 1 min) and
        // 90000000 (24 h 60 min). The Long factor makes the sum a Long.
        val time = minutesNumberPicker.value * 60000 + 3600000L * hoursNumberPicker.value
        when (wallType) {
            WallpaperType.MIXED -> {
                // With MIXED favorites, the radio button chooses both the subset that is looped
                // and the type that selects the service.
                val isLive = autoChangeDialogView.findViewById<RadioButton>(R.id.interval_live_radio_btn).isChecked
                val wallpaperList = WallpaperUtils.getFavoritesByType(requireContext(), isLive)
                val wt = if (isLive) WallpaperType.LIVE else WallpaperType.STATIC
                startWallpaperLoop(time, wallpaperList, wt)
            }
            else -> {
                val wallpaperList = WallpaperUtils.getFavorites(requireContext())
                startWallpaperLoop(time, wallpaperList, wallType)
            }
        }
    }

    private fun onAutoChangeCancelled(dialog: AlertDialog) {
        loadingScreen.visibility = View.INVISIBLE
        mRecyclerView.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE

        dialog.dismiss()
    }

    private fun startWallpaperLoop(wallpaperUpdateInIntervals: Long, imageList: List<WallpaperItem>, wallpaperType: WallpaperType) {
        // An empty list stops before the interval is saved or anything is exported; the error
        // dialog's OK restores the grid.
        if (imageList.isEmpty()) {
            showErrorDialog(R.string.empty_favorites_msg)
            return
        }
        // Shows "1 / n" at once, before the first progress callback arrives.
        mLoadingText.text = getString(R.string.loading_text) + " 1 / ${imageList.size}"
        // The interval is saved before the export, so it stays saved even when the export fails or
        // the chooser is cancelled.
        WallpaperUtils.saveLoopInterval(requireContext(), wallpaperUpdateInIntervals, true)
        // lifecycleScope cancels this coroutine if the fragment is destroyed mid-export.
        lifecycleScope.launch {
            // The base text is read once so that each progress callback only formats numbers.
            val text = getString(R.string.loading_text)
            val result = favoritesViewModel.exportFavorites(imageList) { index ->
                updateLoadingText(text, imageList, index)
            }
            // Success only opens the chooser, and the loop is not active until onActivityResult.
            // Failure shows a toast. Either way the grid is shown again below.
            if (result) {
                openWallpaperChooser(wallpaperType)
            } else {
                Toast.makeText(context, getString(R.string.error_loading_msg), Toast.LENGTH_SHORT).show()
            }
            loadingScreen.visibility = View.INVISIBLE
            mRecyclerView.visibility = View.VISIBLE
            startButton.visibility = View.VISIBLE
        }
    }

    /**
     * Progress may arrive after the fragment has detached, so the label is touched only while
     * added. The index is zero-based, so index 0 shows "1 / n".
     */
    private fun updateLoadingText(baseText: String, imageList: List<WallpaperItem>, index: Int) {
        if (isAdded) {
            mLoadingText.text = "$baseText ${index + 1} / ${imageList.size}"
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.autoChangeWallTypeGroup = autoChangeDialogView.findViewById(R.id.auto_change_wallpaper_type_radio_group)
        this.autoChangeConfirmLoopBtn = autoChangeDialogView.findViewById(R.id.confirm_loop_btn)
        this.minutesNumberPicker = autoChangeDialogView.findViewById(R.id.minutes_picker)
        // The minimum of one minute keeps the computed interval above zero even when hours is 0.
        this.minutesNumberPicker.minValue = 1
        this.minutesNumberPicker.maxValue = 60
        this.hoursNumberPicker = autoChangeDialogView.findViewById(R.id.hours_picker)
        this.hoursNumberPicker.minValue = 0
        this.hoursNumberPicker.maxValue = 24
        this.autoChangeCancelBtn = autoChangeDialogView.findViewById(R.id.cancel_loop_btn)
        this.mRecyclerView = view.findViewById(R.id.recycler_view)
        val spanCount = 3
        this.mLayoutManager = GridLayoutManager(context, spanCount)
        this.mRecyclerView.layoutManager = this.mLayoutManager
        this.mAdapter = FavoritesAdapter(requireContext(), ::onWallpaperClicked)
        this.mRecyclerView.adapter = this.mAdapter
        this.loadingScreen = view.findViewById(R.id.loading_screen)

        // Drag is allowed in all four directions to suit a grid. The swipe flags are 0, so swiping
        // is disabled and onSwiped does nothing.
        val callback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // The move goes only to the view model; this callback does not notify the adapter,
                // so the visible order follows what the favorites observer passes to setItems.
                // Returning true tells ItemTouchHelper the move was accepted.
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition
                favoritesViewModel.moveFavorite(fromPosition, toPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }
        }
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(this.mRecyclerView)

        this.startButton = view.findViewById(R.id.start_button)
        this.startButton.setOnClickListener {
            onStartClicked()
        }
        this.mLoadingText = view.findViewById(R.id.loading_text)
        // Bound to viewLifecycleOwner so updates stop when the view is destroyed, even though the
        // view models live on.
        favoritesViewModel.favorites.observe(viewLifecycleOwner) { wallpapers ->
            submitWallpapers(wallpapers)
        }
    }

    /**
     * Request code 38 matches the one used in openWallpaperChooser; any other code or result goes
     * to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The loop starts only once the chooser has set the wallpaper; a cancelled chooser starts
        // nothing.
        if (requestCode == 38 && resultCode == Activity.RESULT_OK) {
            favoritesViewModel.activatePreviewLoop()
            Toast.makeText(context, getString(R.string.loop_started_text), Toast.LENGTH_SHORT).show()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent, apart from the fragment layout; onViewCreated reads the dialog
        // widgets from it.
        this.autoChangeDialogView = layoutInflater.inflate(R.layout.layout_auto_change_dialog, null)
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    companion object
}
