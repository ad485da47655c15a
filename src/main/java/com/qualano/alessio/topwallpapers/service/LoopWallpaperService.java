package com.qualano.alessio.topwallpapers.service;

import app.loops.LoopCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;

/**
 * The still-image twin of LoopLiveWallpaperService: draws the loop image that LoopCache picks.
 */
public class LoopWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new LoopEngine();
    }

    class LoopEngine extends Engine {

        /**
         * A null from pickLoop, a missing surface or an undecodable file leaves the surface as it
         * is.
         */
        private void drawLoop() {
            File f = LoopCache.pickLoop(getApplicationContext(), isPreview());
            SurfaceHolder holder = getSurfaceHolder();
            if (f == null || holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap == null) {
                return;
            }
            // lockCanvas can still return null after the validity check above; in that case
            // nothing is drawn.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            // Unlocking in finally releases the canvas even if drawing throws, so a later
            // lockCanvas is not left waiting on it.
            try {
                // A null source and a canvas-sized target stretch the whole image to the surface
                // without keeping its aspect, e.g. 1000x1000 drawn onto 1080x1920.
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Each time the wallpaper shows, the loop may have moved on to its next image.
            if (visible) {
                drawLoop();
            }
        }
    }
}
