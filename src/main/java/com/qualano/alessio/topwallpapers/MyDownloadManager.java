/*
 * Keeps a folder of downloaded wallpaper files under the app's private files directory and serves
 * them back as numbered frames. downloadWalls clears the folder, hands the walls' image ids to a
 * background download task, and forwards its progress and result to the caller's listener.
 * getImage and getNumImages read whatever files are in the folder at the time they are called.
 */
package com.qualano.alessio.topwallpapers;

import android.content.Context;

import com.qualano.alessio.topwallpapers.model.Wall;
import com.qualano.alessio.topwallpapers.task.DownloadFilesTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyDownloadManager {
    private static final String DIR_NAME = "loops";


    public static void downloadWalls(Context context, List<Wall> walls, final DownloadListener downloadListener) {
        List<String> urls = new ArrayList<>();
        for (Wall wall : walls) {
            urls.add(wall.getImageId());
        }

        // The folder is emptied before the download starts, so earlier files are gone even if the
        // new download fails.
        emptyImagesFolder(context);

        new DownloadFilesTask(context, new DownloadFilesTask.DownloadListener() {
            @Override
            public void onDownloadFinished(boolean success) {
                downloadListener.onDownloadFinished(success);
            }

            @Override
            public void onProgressUpdate(int progress) {
                downloadListener.onProgressUpdate(progress);
            }
        }).execute(urls);
    }

    private static void emptyImagesFolder(Context context) {
        File folder = getImagesFolder(context);

        String[] children = folder.list();
        for (int i = 0; i < children.length; i++) {
            // Only direct children of the folder are removed.
            new File(folder, children[i]).delete();
        }
    }

    public static File getImage(Context context, int currentFrame) {
        File folder = getImagesFolder(context);
        String[] files = folder.list();
        // Returns null when no file has been downloaded.
        if (files.length == 0) {
            return null;
        }

        // The frame number wraps around: with 5 files, frame 7 gives the file at index 2. Files
        // are sorted by name (the image id), since File.list() is not guaranteed to be sorted.
        Arrays.sort(files);
        return new File(folder, files[currentFrame % files.length]);
    }

    public static File getImagesFolder(Context context) {
        File folder = new File(context.getFilesDir(), DIR_NAME);

        if (!folder.exists()) {
            // Created on first use, so callers can list the folder directly.
            folder.mkdirs();
        }

        return folder;
    }

    public static int getNumImages(Context context) {
        return getImagesFolder(context).list().length;
    }


    interface DownloadListener {
        void onDownloadFinished(boolean success);

        void onProgressUpdate(int progress);
    }

}
