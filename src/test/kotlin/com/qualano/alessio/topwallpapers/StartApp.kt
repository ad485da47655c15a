package com.qualano.alessio.topwallpapers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallpaper2.Category

/**
 * The host's part, not a test: starts MainActivity under Robolectric with the stand-ins (the
 * network one serving stubs/www), prints what Home lists, opens the Gallery of category
 * -Dcategory (0 unless given) and prints its cells. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = startApp()
        val categories = activity.wallViewModel().getCategories().value!!
        println("Home lists ${categories.size} categories:")
        categories.forEach { println("  ${it.name}") }

        // -Dcategory must be a valid index into the listed categories. Otherwise the tap or
        // categories[index] fails.
        val index = System.getProperty("category", "0").toInt()
        activity.findViewById<RecyclerView>(R.id.recycler_view).tap(index)
        val category = categories[index]
        val gallery = activity.findViewById<RecyclerView>(R.id.wall_category_recycler)
        println("Gallery of ${category.name}: ${gallery.adapter!!.itemCount} cells")
        for (position in 0 until gallery.adapter!!.itemCount) {
            val cell = gallery.bound(position)
            // Gallery positions mix ad slots and walls. toWallIndex turns a wall position back
            // into the wall's index in the category.
            if (!Category.companion.isWallPosition(position)) {
                println("  $position: ad slot, " + if (cell.visibility == View.VISIBLE) "shown" else "hidden (no ad loaded)")
            } else {
                // A wall is reported as locked only when its lock icon is visible.
                val locked = cell.findViewById<View>(R.id.lock_icon).visibility == View.VISIBLE
                println("  $position: ${category.getWall(Category.companion.toWallIndex(position)).imageId}" + if (locked) " (locked)" else "")
            }
        }
    }
}
