/*
 * Downloads one URL over HTTP on a background thread into a single file in the app's private files
 * directory, and reports percentage progress and a final completed flag to a DownloadListener.
 * doInBackground takes the first URL, gets the target from getOutputFile and passes both to
 * downloadFile, which streams the body in 1 KB chunks. A bad status, an exception or a
 * cancellation each leave the task cancelled. AsyncTask then calls onCancelled, which reports
 * false, instead of onPostExecute, which reports true. Listener callbacks run on the main thread.
 */
package com.qualano.alessio.topwallpapers.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from an url in background.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, Void> {

    private final Context context;

    private DownloadListener downloadListener;

    public DownloadFileTask(Context context, DownloadListener downloadListener) {
        this.context = context;
        this.downloadListener = downloadListener;
    }

    /**
     * Exceptions raised inside the try are turned into cancel(true) here rather than thrown, so
     * the caller sees failure only through isCancelled.
     */
    private void downloadFile(String urlToDownload, File saveTargetFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlToDownload);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // This is caught by the catch below, so a 404, for example, ends as cancellation
                // and onDownloadFinished(false).
                throw new IOException("Server returned HTTP " + connection.getResponseCode());
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(saveTargetFile);

            // read may fill less than the buffer, so count, not the buffer length, drives both the
            // write and the running total.
            byte buffer[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {

                // allow canceling
                if (isCancelled()) {
                    // Returning here still runs the finally block, which closes both streams and
                    // disconnects.
                    input.close();
                    return;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    // The multiplication happens in long, so large files cannot overflow int. For
                    // example, 512000 of 1024000 bytes gives 50. A length of -1 or 0 skips
                    // progress entirely.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            // A failed download takes the cancel path, so the listener is told it did not complete.
            cancel(true);
        } finally {
            // Close errors are swallowed so they cannot replace the download's outcome.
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
    }

    public static File getOutputFile(Context context) {
        // The name is fixed, so every download overwrites the same file. The method is static so
        // other code can locate the result without a task instance.
        return new File(context.getFilesDir(), "data3Kd.json");
    }

    @Override
    protected Void doInBackground(String... downloadUrls) {

        // Only the first argument is used. Calling execute with no URL throws
        // ArrayIndexOutOfBoundsException here.
        String urlToDownload = downloadUrls[0];
        File saveTargetFile = getOutputFile(context);

        try {
            downloadFile(urlToDownload, saveTargetFile);
        } catch (IOException e) {
            cancel(true);
        }

        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // Runs on the main thread whenever cancel(true) was called, for a user cancel and for a
        // failure alike.
        downloadListener.onDownloadFinished(false);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        downloadListener.onDownloadFinished(true);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is a percentage in the range 0 to 100, as computed in downloadFile.
        downloadListener.onProgressUpdate(values[0]);
    }

    public interface DownloadListener {
        void onDownloadFinished(boolean completed);

        void onProgressUpdate(Integer percent);
    }
}
