/*
 * Runs a live wallpaper whose engine plays the wallpaper file through UriPlayer onto the engine's
 * surface while it is visible. Playback stops when the wallpaper is hidden or the engine is
 * destroyed. Speed is read from the WALLOOP_WALLPAPERS_PREFS preferences when the engine is built
 * and updated by a preference listener. The engine only gets a surface in onSurfaceCreated, so a
 * visibility change before that plays nothing.
 */
package com.qualano.alessio.topwallpapers.service;

import app.loops.UriPlayer;
import wallpaper.WallpaperFiles;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class GIFWallpaperService extends WallpaperService {


    /**
     * Each onCreateEngine call replaces this with the newest engine.
     */
    private GifEngine engine;

    @Override
    public Engine onCreateEngine() {
        engine = new GifEngine();
        return engine;
    }



    class GifEngine extends Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SurfaceHolder surfaceHolder;
        private final String tag = GifEngine.class.getSimpleName();
        private float speed;

        public GifEngine() {
            // A missing speed key yields 1; the listener stays registered until onSurfaceDestroyed
            // removes it.
            SharedPreferences preferences = getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", MODE_PRIVATE);
            speed = preferences.getFloat(WallpaperSupport.GIF_SPEED, 1f);
            preferences.registerOnSharedPreferenceChangeListener(this);
        }





        private void showGif() {
            if (surfaceHolder != null) {

                // The engine's preview state is passed on when asking for the file to play.
                Uri uri = Uri.fromFile(WallpaperFiles.getWallpaperFile(getApplicationContext(), isPreview()));

                UriPlayer.play(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getDisplayContext() : getApplicationContext(), uri, surfaceHolder.getSurface(), speed);
            }
        }

        private void stopGif() {
            UriPlayer.stop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            stopGif();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change to either key rereads the speed, but the running player is not restarted,
            // so the new value applies at the next showGif.
            if(key != null && (key.equals(WallpaperSupport.GIF_ID) || key.equals(WallpaperSupport.GIF_SPEED))){
                speed = sharedPreferences.getFloat(WallpaperSupport.GIF_SPEED, 1f);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // deprecated
            // Until this holder is stored, showGif returns without playing.
            surfaceHolder = holder;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);

            SharedPreferences sp = getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", MODE_PRIVATE);
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                showGif();
            } else {
                stopGif();
            }
        }
    }
}
