/*
 * Runs a live wallpaper that asks LoopCache for a file each time it becomes visible and plays that
 * file through UriPlayer onto the engine's own surface at speed 1. Hiding the wallpaper or
 * destroying the engine stops playback. Unlike the GIF engine, it reads no preferences and keeps
 * no surface reference.
 */
package com.qualano.alessio.topwallpapers.service;

import app.loops.LoopCache;
import app.loops.UriPlayer;

import android.net.Uri;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;

public class LoopLiveWallpaperService extends WallpaperService {


    private LoopEngine engine;

    @Override
    public Engine onCreateEngine() {
        engine = new LoopEngine();
        return engine;
    }



    class LoopEngine extends Engine {



        private final String tag = LoopEngine.class.getSimpleName();


        LoopEngine() {
        }





        private void playLoop() {
            // A null result means no loop is available, and the visibility change then does
            // nothing.
            File f = LoopCache.pickLoop(getApplicationContext(), isPreview());
            if(f == null){
                return;
            }
            playFile(f);
        }

        private void playFile(File f) {
            // Playing needs a valid surface; an event before the surface exists or after it is
            // gone returns silently.
            if(getSurfaceHolder() == null || getSurfaceHolder().getSurface() == null || !getSurfaceHolder().getSurface().isValid()){
                return;
            }

            Uri uri = Uri.fromFile(f);

            // From Q on the engine's display context is passed, otherwise the application context;
            // speed is always 1.
            UriPlayer.play(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getDisplayContext() : getApplicationContext(), uri, getSurfaceHolder().getSurface(), 1f);
        }

        private void stopLoop() {
            UriPlayer.stop();
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            stopLoop();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                playLoop();
            } else {
                stopLoop();
            }
        }
    }
}
