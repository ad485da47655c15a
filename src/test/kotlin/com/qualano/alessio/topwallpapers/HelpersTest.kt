/*
 * Checks four small helpers on their own under Robolectric: a bounded object pool, the
 * theme-overlay context wrapper, a broadcaster of OnContextAvailableListener calls, and the
 * reflective ViewModel factory with its name lookup. Each test builds its own helper, except the
 * factory, which is reached through its shared instance.
 */
package com.qualano.alessio.topwallpapers

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.ViewModel
import app.contextholder.ContextBroadcaster
import app.viewmodel.ModelNamesKt
import app.viewmodel.ReflectiveFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pool.ObjectPool
import ui.theme.ThemeOverlayHelper

/** The vendored helpers kept in the app, each by its own rules. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /**
     * Capacity zero is refused. With capacity two, releasing the same object twice throws, and a
     * third distinct object gets false once the pool is full. acquire then hands back the newest
     * object first: b, then a, then null once the pool is empty.
     */
    @Test
    fun thePoolHandsBackTheLastReleasedFirstAndRefusesDoubles() {
        assertThrows(IllegalArgumentException::class.java) { ObjectPool(0) }
        val pool = ObjectPool(2)
        val (a, b) = "a" to "b"
        assertTrue(pool.release(a))
        assertThrows(IllegalStateException::class.java) { pool.release(a) }
        assertTrue(pool.release(b))
        assertFalse(pool.release("c"))
        assertSame(b, pool.acquire<String>())
        assertSame(a, pool.acquire<String>())
        assertNull(pool.acquire<String>())
    }

    /**
     * Without attributes the same context comes back unwrapped. With a themeOverlay attribute
     * naming AppTheme, the result is a ContextThemeWrapper whose theme resource is that style.
     */
    @Test
    fun aThemeOverlayWrapsTheContextOnlyWhenOneIsGiven() {
        val context = RuntimeEnvironment.getApplication()
        assertSame(context, ThemeOverlayHelper.createThemedContext(context, null, 0, 0))
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.themeOverlay, "@style/AppTheme").build()
        val themed = ThemeOverlayHelper.createThemedContext(context, attrs, 0, 0) as ContextThemeWrapper
        assertEquals(R.style.AppTheme, themed.themeResId)
    }

    /**
     * early is added twice but is told only once, so duplicate adds are ignored. A listener added
     * after dispatch runs at once, and one added after clearContext never runs.
     */
    @Test
    fun theBroadcasterTellsEveryListenerAndLateOnesAtOnce() {
        val broadcaster = ContextBroadcaster()
        val told = ArrayList<String>()
        val early = OnContextAvailableListener { told += "early" }
        broadcaster.addListener(early)
        broadcaster.addListener(early)
        broadcaster.dispatchContext(RuntimeEnvironment.getApplication())
        broadcaster.addListener { told += "late" }
        broadcaster.clearContext()
        broadcaster.addListener { told += "after clear" }
        assertEquals(listOf("early", "late"), told)
    }

    class PlainModel : ViewModel()
    class ModelWithArgument(val context: Context) : ViewModel()

    /**
     * PlainModel is built through its no-argument constructor. ModelWithArgument only takes a
     * Context, so creating it fails with a RuntimeException. nameOf gives the qualified class
     * name, and null for null.
     */
    @Test
    fun theReflectiveFactoryNeedsAPublicNoArgumentConstructor() {
        assertTrue(ReflectiveFactory.instance.createViewModel(PlainModel::class.java) is PlainModel)
        assertThrows(RuntimeException::class.java) { ReflectiveFactory.instance.createViewModel(ModelWithArgument::class.java) }
        assertEquals(PlainModel::class.qualifiedName, ModelNamesKt.nameOf(PlainModel::class))
        assertNull(ModelNamesKt.nameOf(null))
    }
}
