/*
 * Prepares an animated wallpaper for an image id. doInBackground resolves a video URL and calls
 * getFile, which reuses a copy cached under the id or downloads one while publishing percent
 * progress. On the main thread, onPostExecute copies the file to the live-wallpaper temp file,
 * stores the id and speed in shared preferences and opens the system live-wallpaper picker for
 * GIFWallpaperService. The listener is optional, so every callback to it is null-checked. Every
 * failure yields null, and onPostExecute then does nothing.
 */
package com.qualano.alessio.topwallpapers.task;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.qualano.alessio.topwallpapers.common.Constants;
import com.qualano.alessio.topwallpapers.common.Utils;
import com.qualano.alessio.topwallpapers.service.GIFWallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetGifAsTask extends AsyncTask<String, Integer, File> {

    private final AppCompatActivity context;
    private SetGifAsTaskListener setGifAsTaskListener;
    private String mUrl;
    /**
     * Saved unchanged under GIF_SPEED once the file is ready.
     */
    private float gifSpeed;

    /**
     * Set in doInBackground and used both as the cache file name and as the GIF_ID preference
     * value.
     */
    private String imageId;

    public SetGifAsTask(AppCompatActivity context, float speed) {
        this(context, speed, null);
    }

    public SetGifAsTask(AppCompatActivity context, float speed, SetGifAsTaskListener setGifAsTaskListener) {
        this.context = context;
        this.gifSpeed = speed;
        this.setGifAsTaskListener = setGifAsTaskListener;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Returns the cached or freshly downloaded file, or null on any failure. An existing file is
     * returned at once, without a network request.
     */
    private File getFile() {
        File internetFile = new File(context.getCacheDir(), imageId);
        try {
            // An id such as "../x" resolves outside the cache directory and is rejected. The
            // separator suffix in isInsideFolder also rejects sibling folders sharing the prefix.
            if (!isInsideFolder(context.getCacheDir(), internetFile)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        // Reuse relies only on the file existing, which is why the failure paths below delete
        // partial files.
        if (internetFile.exists()) {
            return internetFile;
        }
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Returning before the output stream opens leaves no file behind for a failed
                // status.
                return null;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(internetFile);

            // A 4 KB buffer; count limits each write to the bytes actually read.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // Deleting the partial file keeps a later call from treating a truncated
                    // download as a valid cached copy.
                    internetFile.delete();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));

                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Removes whatever was written so far, for the same cache-reuse reason as on cancel.
            internetFile.delete();
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        // Reached only after the whole body was read; the finally block has already closed the
        // streams.
        return internetFile;
    }

    @Override
    protected File doInBackground(String... params) {
        imageId = params[0];
        // GIF ids are fetched through the video URL, not the image URL.
        mUrl = Utils.getVideoUrlFromId(imageId);
        return getFile();
    }

    @Override
    protected void onPostExecute(File file) {

        if (file == null) {
            return;
        }

        File dstFile = Constants.getCurrentTempLiveWallFile(context);
        try {
            // The cached file stays in place; the wallpaper uses this separate copy, and a copy
            // failure aborts before any preference changes.
            Utils.copy(file, dstFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Notified only after the copy succeeds, before the picker opens.
        if (setGifAsTaskListener != null) {
            setGifAsTaskListener.onGifLoaded();
        }

        SharedPreferences.Editor settings = context.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", Context.MODE_PRIVATE).edit();
        settings.putString("GIF_ID", imageId);
        settings.putFloat("GIF_SPEED", gifSpeed);
        // commit writes synchronously, so the id and speed are stored before the picker intent is
        // started.
        settings.commit();

        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, GIFWallpaperService.class));
        intent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);
        // Results return to the activity with request code 553.
        context.startActivityForResult(intent, 553);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (setGifAsTaskListener != null) {
            setGifAsTaskListener.onProgressUpdate(values[0]);
        }
    }

    public interface SetGifAsTaskListener {
        void onGifLoaded();

        void onProgressUpdate(Integer percent);
    }
}
