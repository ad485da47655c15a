/*
 * Streams one muted, looping video from a URL onto a surface, holding the player and its URL in
 * static fields shared by all callers. A play call for the URL already playing does nothing. Any
 * other call stops the old player, creates a new one and prepares it asynchronously, reporting
 * buffering progress and readiness to an optional listener.
 */
package app.loops;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

public class UrlPlayer {
    /**
     * The URL of the current player, used only to skip a repeated play of the same stream.
     */
    private static String mUrl;
    private static MediaPlayer mp;

    private float gifSpeed;

    public interface MediaPlayerListener {
        void onBufferingUpdate(int percent);

        void onMediaPlayerReady();
    }

    public static boolean isPlaying() {
        return (mp != null && mp.isPlaying());
    }

    public static void play(Context context, String url, Surface surface) {
        play(context, url, surface, null);
    }

    public static void play(Context context, final String url, Surface surface, final MediaPlayerListener mediaPlayerListener) {
        // Skips only when the same URL is actually playing; a player that is still preparing that
        // URL is torn down and started again.
        if (mUrl != null && mUrl.equals(url) && mp != null && mp.isPlaying()) {
            return;
        }

        UrlPlayer.stop();

        mUrl = url;

        mp = new MediaPlayer();
        mp.setVolume(0, 0);

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mediaPlayerListener != null) {
                    // The listener hears about readiness just before playback starts.
                    mediaPlayerListener.onMediaPlayerReady();
                }

                UrlPlayer.mp.start();
            }
        });
        try {
            mp.setDataSource(url);
        } catch (IOException e) {
            // A source that cannot be set leaves nothing to prepare, so the player is released.
            e.printStackTrace();
            mp.release();
            mp = null;
            return;
        }
        mp.setSurface(surface);
        mp.setLooping(true);
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onBufferingUpdate(percent);
                }
            }
        });
        mp.prepareAsync();
    }

    public static void setSpeed(float speed) {
        if (mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Does nothing while no player exists, such as after a source failed to open, and
            // below Android M.
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
        }
    }

    public static void stop() {
        if (mp == null) return;

        // Cleared first so that the next play of the same URL is not skipped.
        mUrl = null;

        mp.stop();
        mp.reset();
        mp.release();

        mp = null;
    }
}
