/*
 * Gives subclasses a banner slot along with toast and title helpers. Assigning bannerContainer
 * always stores the value. When the value is not null and consent allows ads, it also fills the
 * container with one new BANNER-sized AdView and requests an ad for it.
 */
package wallpaper

import android.widget.FrameLayout
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.qualano.alessio.topwallpapers.ConsentManager

/**
 * A screen with a banner slot: setting bannerContainer loads a banner into it once consent allows
 * ads.
 */
open class BaseFragment : Fragment() {

    var bannerContainer: FrameLayout? = null
        set(value) {
            field = value
            // Consent is checked at assignment time, so a container set before consent was
            // gathered stays empty until it is assigned again.
            if (value != null && ConsentManager.companion.obtain(value.context).canRequestAds()) {
                val banner = AdView(value.context)
                banner.setAdSize(AdSize.BANNER)
                banner.setAdUnitId(BANNER_ID)
                // The existing children are removed first, so assigning the same container twice
                // leaves one banner in it, not two.
                value.removeAllViews()
                value.addView(banner)
                banner.loadAd(AdRequest.Builder().build())
            }
        }

    fun showMessage(@StringRes message: Int) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun setTitle(@StringRes title: Int) {
        // activity is null once the fragment is detached, and the title change is then skipped.
        activity?.setTitle(title)
    }

    companion object {
        private const val BANNER_ID = "ca-app-pub-0000000000000000/0000000003"
    }
}
