package com.qualano.alessio.topwallpapers

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startFetchesTheCatalogueAndHomeListsItsCategories() {
        assertTrue((RuntimeEnvironment.getApplication() as MyApplication).getAppOpenManager() != null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount > 0 }
        // The stand-in catalogue (stubs/www/catalogue.example/categories.json) has six categories.
        assertEquals(6, list.adapter!!.itemCount)
    }
}
