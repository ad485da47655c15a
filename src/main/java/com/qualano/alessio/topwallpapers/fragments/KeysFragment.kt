/*
 * Shows a screen where the user earns or buys keys: they can buy a product in a dialog, share the
 * app once per calendar day, or vote once. Product details from the shared MainViewModel are
 * sorted by price into a local list, and the buy dialog builds one radio button per entry. Its
 * button ids map back to list positions. Sharing and voting each call addKeys(1). The last share
 * time is kept in the activity's preferences, and onResume re-reads it through updateButtons to
 * choose which buttons appear and how the row's weights are split.
 */
package com.qualano.alessio.topwallpapers.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.favorites.MainViewModel
import com.android.billingclient.api.ProductDetails
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.qualano.alessio.topwallpapers.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wallpaper.WallpaperUtils
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.Locale

class KeysFragment : Fragment() {
    companion object {
        /**
         * Request code passed to startActivityForResult for the share intent and matched again in
         * onActivityResult.
         */
        private const val OPEN_SHARE_RESULT = 85
        /**
         * Base for generated radio button ids, so button i gets id 583 + i and never starts at
         * zero.
         */
        private const val ID_BUY_KEYS_START = 583
    }

    private val viewModel: MainViewModel by activityViewModels()
    /**
     * Filled by the productDetails observer in ascending price order and read by index when the
     * buy dialog builds and submits its choices.
     */
    private val products = ArrayList<ProductDetails>()
    private lateinit var voteImage: ImageView
    private lateinit var voteButton: View
    private lateinit var shareButton: View
    private lateinit var linearLayoutButtons: LinearLayout

    /**
     * Returns true when there is no activity or no preferences, which hides the share button
     * rather than offering a share that could not be recorded.
     */
    private fun hasSharedToday(): Boolean {
        val activity = activity ?: return true
        val sharedPref = activity.getPreferences(Context.MODE_PRIVATE) ?: return true
        val lastDate = sharedPref.getLong("SHARE_DATE", -1)
        // A stored value of -1 means no share date was ever saved by saveShareDate.
        if (lastDate == -1L) {
            return false
        }
        val currentDate = Calendar.getInstance().apply { time = Date() }
        val saveDate = Calendar.getInstance().apply { time = Date(lastDate) }
        // Compares only year, month and day in the device's default calendar and time zone. A
        // share at 23:59 and a check at 00:01 count as different days.
        return currentDate[Calendar.YEAR] == saveDate[Calendar.YEAR] && currentDate[Calendar.MONTH] == saveDate[Calendar.MONTH] && currentDate[Calendar.DAY_OF_MONTH] == saveDate[Calendar.DAY_OF_MONTH]
    }

    private fun hasVoted(): Boolean {
        WallpaperUtils.getFlag(requireActivity(), "HAS_VOTED")
        // always reports voted, so the vote button stays hidden
        return true
    }

    private fun createBuyDialog(): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(context)
        val layout = layoutInflater.inflate(R.layout.buy_keys_dialog, null)
        alertDialogBuilder.setView(layout)
        // The group must be assigned before populateBuyKeysOptions runs, because that method adds
        // its buttons to this field. A new group replaces the old one on every dialog creation.
        mBuyKeysRadioGroup = layout.findViewById(R.id.radio_group_keys)
        populateBuyKeysOptions()
        val alertDialog = alertDialogBuilder.create()
        layout.findViewById<View>(R.id.buy_keys).setOnClickListener {
            val productId = mBuyKeysRadioGroup.checkedRadioButtonId
            // radio button ids are the product index offset by ID_BUY_KEYS_START
            val product = products[productId - ID_BUY_KEYS_START]
            viewModel.purchase(requireActivity(), product)
            alertDialog.dismiss()
        }
        layout.findViewById<View>(R.id.buy_keys_cancel).setOnClickListener { alertDialog.dismiss() }
        // Clears the default dialog frame so the inflated layout's own background shows. The
        // window exists once create() has returned.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return alertDialog
    }

    private lateinit var mBuyKeysRadioGroup: RadioGroup

    private fun populateBuyKeysOptions() {
        // With no products yet, the group stays empty and nothing is pre-checked.
        if (products.isEmpty()) {
            return
        }
        val font = ResourcesCompat.getFont(requireContext(), R.font.light)
        for (i in products.indices) {
            val button = RadioButton(context)
            val product = products[i]
            // The price part is a nullable lookup, so a product without one-time offer details
            // shows the text "null" after its name.
            button.text = product.name + " " + product.oneTimePurchaseOfferDetails?.formattedPrice
            button.id = ID_BUY_KEYS_START + i
            button.setTextColor(Color.BLACK)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            button.typeface = font
            button.setPadding(0, 25, 0, 25)
            button.buttonTintList =
                ContextCompat.getColorStateList(requireContext(), R.color.black)
            button.invalidate()
            mBuyKeysRadioGroup.addView(button)
        }
        // Pre-selects the first button, which is the cheapest product after the price sort.
        mBuyKeysRadioGroup.check(ID_BUY_KEYS_START)
    }

    private fun loadImage(url: String) {
        Glide.with(this).load(url).transition(DrawableTransitionOptions().crossFade())
            .apply(RequestOptions().placeholder(R.drawable.ic_divider)).into(voteImage)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.keys_fragment, container, false)
    }

    /**
     * Sorts ascending by price in micros. compareValues places null prices, or null products,
     * before any priced one.
     */
    private val priceComparator = Comparator<ProductDetails?> { p1, p2 ->
        compareValues(
            p1?.oneTimePurchaseOfferDetails?.priceAmountMicros,
            p2?.oneTimePurchaseOfferDetails?.priceAmountMicros
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.refresh).setOnClickListener { signalRefresh(it) }
        val buyButton: View = view.findViewById(R.id.buy_button)
        val textNoRecurring: TextView = view.findViewById(R.id.no_recurring)
        textNoRecurring.text = getString(
            R.string.no_recurring,
            System.getProperty("line.separator")
        )
        buyButton.setOnClickListener { onBuyButtonClick(it) }
        // Each emitted list is sorted and appended to products. The buy button is revealed only
        // after a list has arrived.
        viewModel.productDetails.observe(viewLifecycleOwner) { list ->
            list.sortedWith(priceComparator).forEach {
                products.add(it)
            }
            buyButton.visibility = View.VISIBLE
        }
        // Records that this screen has been opened, as a flag kept by WallpaperUtils.
        WallpaperUtils.setFlag(requireContext(), "has_opened_get_key_activity")
        shareButton = view.findViewById(R.id.share_button)
        shareButton.setOnClickListener { onShareClick(it) }
        voteImage = view.findViewById(R.id.vote_image)
        voteButton = view.findViewById(R.id.vote_button)
        voteButton.setOnClickListener{ onVoteClick(it) }
        // Adjusts text sizes, and for Russian also top margins, per device language. Only these
        // six languages change the layout's defaults.
        val language = Locale.getDefault().language
        if (language == Locale("de").language) {
            val textKeysHowTo: TextView = view.findViewById(R.id.title_description_1)
            textKeysHowTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            val getKeysDesc: TextView = view.findViewById(R.id.title_description_4)
            getKeysDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        } else if (language == Locale("ja").language) {
            val keysHowTo: TextView = view.findViewById(R.id.vote_button_text)
            keysHowTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        } else if (language == Locale("fr").language) {
            val keysTitle: TextView = view.findViewById(R.id.title_description_2)
            keysTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        } else if (language == Locale("pl").language) {
            val keysTitle: TextView = view.findViewById(R.id.title_description_2)
            keysTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        } else if (language == Locale("pt").language) {
            val keysTitle: TextView = view.findViewById(R.id.title_description_2)
            keysTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        } else if (language == Locale("ru").language) {
            val keysHowTo: TextView = view.findViewById(R.id.title_description_1)
            keysHowTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            val keysTitle: TextView = view.findViewById(R.id.title_description_2)
            keysTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            var layout = keysTitle.layoutParams as RelativeLayout.LayoutParams
            // Converts 32dp to whole pixels for the current screen density before setting it as
            // the top margin.
            layout.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt(), 0, 0)
            keysTitle.layoutParams = layout
            val getKeysDesc: TextView = view.findViewById(R.id.title_description_4)
            getKeysDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            val keysDescription: TextView = view.findViewById(R.id.title_description_3)
            keysDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            layout = keysDescription.layoutParams as RelativeLayout.LayoutParams
            layout.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt(), 0, 0)
            keysDescription.layoutParams = layout
        }
        linearLayoutButtons = view.findViewById(R.id.linear_layout_buttons)
    }

    private fun onBuyButtonClick(view: View) {
        createBuyDialog().show()
    }

    private fun onShareClick(view: View) {
        // Does nothing when a share was already recorded today. The button is normally hidden in
        // that case by updateButtons.
        if (!hasSharedToday()) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Walloop")
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Walloop is the first collection of Amoled 3D Live Wallpapers and Backgrounds HD/4K with low battery consumption, for free. https://play.google.com/store/apps/details?id=com.example.walloop \n#LiveWallpaper #Wallpaper #Walloop #Anime #Goku #4k #Android"
            )
            sendIntent.type = "text/plain"
            startActivityForResult(sendIntent, OPEN_SHARE_RESULT)
        }
    }

    /**
     * Grants one key and sets the voted flag as soon as the store page is opened, without waiting
     * for any result.
     */
    private fun onVoteClick(view: View) {
        WallpaperUtils.openMarketPage(requireContext())
        markVoted()
        viewModel.addKeys(1)
    }

    private fun markVoted() {
        WallpaperUtils.setFlag(requireContext(), "HAS_VOTED")
    }

    private fun saveShareDate() {
        val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE) ?: return
        sharedPref.edit().apply {
            // Stores the current time in epoch milliseconds under the key that hasSharedToday
            // reads. apply() writes in the background.
            putLong("SHARE_DATE", Date().time)
            apply()
        }
    }
    private fun signalRefresh(view: View) {
        // Raises a flag on the shared view model's LiveData. Setting value directly requires the
        // main thread, which a click listener runs on.
        viewModel.refreshPurchases.value = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked, so any return from the share screen grants a key and stamps
        // today's date.
        if (requestCode == OPEN_SHARE_RESULT) {
            viewModel.addKeys(1)
            saveShareDate()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated has set the lateinit views. It also runs again after returning
        // from the share screen, so the share button hides once the date is saved.
        updateButtons()
    }

    private fun updateButtons() {
        // Three weight units cover the row without the vote button; showing it raises the sum to
        // four.
        var weightSum = 3
        shareButton.visibility = if (hasSharedToday()) View.GONE else View.VISIBLE
        if (hasVoted()) {
            voteButton.visibility = View.GONE
        } else {
            voteButton.visibility = View.VISIBLE
            weightSum = 4
            val imageUrl = getString(R.string.image_vote_url)
            lifecycleScope.launch {
                try {
                    // Fetches the text at the configured address off the main thread and uses that
                    // text as the image URL given to Glide.
                    val url = withContext(Dispatchers.IO) {
                        URL(imageUrl).readText()
                    }
                    loadImage(url)
                } catch (e: Exception) {
                    voteButton.visibility = View.GONE
                }
            }
        }
        linearLayoutButtons.weightSum = weightSum.toFloat()
        val paddingDp = 16
        val factor = resources.displayMetrics.density
        // Converts 16dp to pixels, rounding to nearest. For example, a density of 1.5 gives 16 ×
        // 1.5 + 0.5 = 24.5, truncated to 24.
        val padding = (paddingDp * factor + 0.5f).toInt()
        linearLayoutButtons.setPadding(padding, 0, padding, 0)
    }
}
