/*
 * Plays one muted, looping video at a time onto a given surface, taken either from a URI with a
 * playback speed or from a path string. Each play call first tears down the player still held in
 * the shared static field, then builds a new one and prepares it asynchronously. Playback begins
 * in the prepared callback.
 */
package app.loops;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * A second static player, separate from UrlPlayer, used for wallpaper playback from a file
 * URI or a path.
 */
public class UriPlayer {
    private static final String TAG = UriPlayer.class.getSimpleName();
    private static MediaPlayer mp;

    public static boolean isPlaying() {
        return (mp != null && mp.isPlaying());
    }

    public static void play(Context context, Uri fileUri, Surface surface, float gifSpeed) {
        if (mp != null) {
            stop();
        }

        mp = new MediaPlayer();
        mp.setVolume(0, 0);

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                UriPlayer.mp.start();
            }
        });
        try {
            mp.setDataSource(context, fileUri);
        } catch (IOException e) {
            Log.e(TAG, "Error while setting data source in media player: " + fileUri.getPath());
            e.printStackTrace();
            return;
        }
        mp.setSurface(surface);
        mp.setLooping(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Playback speed can only be set through PlaybackParams from Android M on, so older
            // devices play at normal speed.
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(gifSpeed));
        }

        // Asynchronous preparation keeps the caller's thread free, and play returns before any
        // frame is shown.
        mp.prepareAsync();
    }

    public static void play(Context context, String videoPath, Surface surface) {
        if (mp != null) {
            stop();
        }

        mp = new MediaPlayer();
        mp.setVolume(0, 0);

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                UriPlayer.mp.start();
            }
        });
        try {
            mp.setDataSource(videoPath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mp.setSurface(surface);
        mp.setLooping(true);
        mp.prepareAsync();
    }

    public static void stop() {
        if (mp == null) return;

        // MediaPlayer.stop is only called while playing; reset and release then free the native
        // player.
        if (mp.isPlaying()) {
            mp.stop();
        }

        mp.reset();
        mp.release();

        // Cleared so that isPlaying and the next play call see no player.
        mp = null;
    }
}
