/*
 * Downloads a list of image ids into the app's images folder one at a time on a background thread,
 * reporting how many files have finished and whether the whole batch completed. For each id,
 * doInBackground derives a target name and a URL through Utils, checks that the target stays
 * inside the images folder, then streams it with downloadFile. The first failure cancels the task
 * and ends the loop. Files already saved stay on disk, and onCancelled reports false; otherwise
 * onPostExecute reports true.
 */
package com.qualano.alessio.topwallpapers.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qualano.alessio.topwallpapers.MyDownloadManager;
import com.qualano.alessio.topwallpapers.common.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DownloadFilesTask extends AsyncTask<List<String>, Integer, Void> {

    private final Context context;

    private DownloadListener downloadListener;

    public DownloadFilesTask(Context context, DownloadListener downloadListener) {
        this.context = context;
        this.downloadListener = downloadListener;
    }

    /**
     * try-with-resources closes both streams even when the copy throws, and the IOException then
     * propagates to doInBackground.
     */
    private void downloadFile(final String urlToDownload, File saveTargetFile) throws IOException {

        URL url = new URL(urlToDownload);
        URLConnection connection = url.openConnection();
        try (DataInputStream dis = new DataInputStream(connection.getInputStream());
             DataOutputStream fos = new DataOutputStream(new FileOutputStream(saveTargetFile))) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = dis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * stops a sibling such as "/x/images2/a" from matching the folder "/x/images".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    @Override
    protected Void doInBackground(List<String>... lists) {

        List<String> imagesIds = lists[0];

        for (int i = 0; i < imagesIds.size(); i++) {

            String imageId = imagesIds.get(i);
            // Splits on a literal dot, so "abc.jpg" gives "abc".
            String idWithoutExt = imageId.split("\\.")[0];
            String targetName;
            String urlToDownload;
            // Both gif and mp4 ids are saved as "abc.mp4", fetched from the video URL. Any other
            // id, such as "abc.png", keeps its own extension and uses the image URL.
            if (imageId.endsWith("gif") || imageId.endsWith("mp4")) {
                targetName = idWithoutExt + ".mp4";
                urlToDownload = Utils.getVideoUrlFromId(imageId);
            } else {
                targetName = idWithoutExt + "." + imageId.split("\\.")[1];
                urlToDownload = Utils.getUrlFromId(imageId);
            }

            File imagesFolder = MyDownloadManager.getImagesFolder(context);
            File saveTargetFile = new File(imagesFolder, targetName);

            try {
                // Rejects ids whose name resolves outside the folder, such as "../x.jpg". Throwing
                // sends the rejection down the same cancel path as a failed download.
                if (!isInsideFolder(imagesFolder, saveTargetFile)) {
                    throw new IOException("Invalid image id: " + imageId);
                }
                downloadFile(urlToDownload, saveTargetFile);
            } catch (IOException e) {
                cancel(true);
            }

            // Checked after every file, so either a failure or an outside cancel stops the loop
            // before that file's progress is published.
            if (isCancelled()) {
                break;
            }

            // Progress counts completed files from 1, so after the first download the listener
            // receives 1.
            publishProgress(i + 1);
        }

        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        downloadListener.onDownloadFinished(false);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        downloadListener.onDownloadFinished(true);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        downloadListener.onProgressUpdate(values[0]);
    }

    public interface DownloadListener {
        void onDownloadFinished(boolean completed);

        void onProgressUpdate(int downloadedFiles);

    }

}
