package com.qualano.alessio.topwallpapers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.service.wallpaper.WallpaperService
import android.view.Surface
import android.view.SurfaceHolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource

/** Robolectric's media player, with the playback speed that the app sets. */
@Implements(MediaPlayer::class)
class ShadowSpeedMediaPlayer : ShadowMediaPlayer() {
    /**
     * Starts with default params and keeps whatever the app last set, so speed() reads it back.
     */
    var params = PlaybackParams()

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }
}

/** A wallpaper engine as the system would run it: preview or not, with a display and a surface. */
@Implements(WallpaperService.Engine::class)
class ShadowEngine {
    /**
     * These values are shared by every engine and kept across tests. Set preview before creating
     * an engine.
     */
    companion object {
        var preview = false
        var surfaceHolder: SurfaceHolder? = null
    }

    @Implementation
    protected fun isPreview() = preview

    /**
     * The engine's display context is the application here.
     */
    @Implementation
    protected fun getDisplayContext(): Context = RuntimeEnvironment.getApplication()

    @Implementation
    protected fun getSurfaceHolder(): SurfaceHolder? = surfaceHolder
}

/** The player that one of the app's static players (UrlPlayer, UriPlayer) holds, if any. */
fun playerOf(owner: Class<*>): MediaPlayer? = owner.getDeclaredField("mp").apply { isAccessible = true }.get(null) as MediaPlayer?

fun MediaPlayer.source(): DataSource = Shadow.extract<ShadowMediaPlayer>(this).dataSource

fun MediaPlayer.speed(): Float = Shadow.extract<ShadowSpeedMediaPlayer>(this).params.speed

/** A wallpaper's surface that draws into a bitmap. */
class CanvasHolder : ShadowSurfaceView.FakeSurfaceHolder() {
    /**
     * A real Surface, for code that asks the holder for one.
     */
    private val surface = Surface(SurfaceTexture(0))
    var canvas: Canvas? = null

    override fun getSurface() = surface

    /**
     * Each lock gives a fresh 8×8 ARGB bitmap and keeps its canvas for inspection.
     */
    override fun lockCanvas(): Canvas = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).also { canvas = it }
}
