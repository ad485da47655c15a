/*
 * Fetches an image by id through Glide's download-only cache on a background thread. On the main
 * thread it then copies the image into a Pictures subfolder under a timestamp name and asks the
 * media scanner to index it. doInBackground fills the url field, which saveInGallery later reads
 * to choose the extension, so saveInGallery relies on doInBackground having run first. Failures
 * are logged or printed and end without user feedback. A toast appears only once the scan
 * completes.
 */
package com.qualano.alessio.topwallpapers.task;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.InterstitialAd;
import com.qualano.alessio.topwallpapers.R;
import com.qualano.alessio.topwallpapers.common.Utils;

import java.io.File;
import java.io.IOException;

public class SaveImageTask extends AsyncTask<String, Void, File> {

    private final AppCompatActivity context;
    private final InterstitialAd mInterstitialAd;
    private String mFilename;
    private String url;

    public SaveImageTask(AppCompatActivity context) {
        this(context, null);
    }

    public SaveImageTask(AppCompatActivity context, InterstitialAd mInterstitialAd) {
        this.context = context;
        this.mInterstitialAd = mInterstitialAd;
    }

    private void saveInGallery(final File f) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        // Any URL not ending in ".png" is saved as ".jpg".
        String ext = (url.endsWith(".png")) ? ".png" : ".jpg";

        File dstFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Walloop");
        if (!dstFolder.exists()) {
            // The result of mkdirs is not checked. If the folder still does not exist, the copy
            // below throws and the method returns.
            dstFolder.mkdirs();
        }
        // Using the current millisecond count as the name keeps repeated saves of the same image
        // from overwriting each other.
        File dstFile = new File(dstFolder, System.currentTimeMillis() + ext);

        try {
            Utils.copy(f, dstFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Passing false for ownerOnly makes the copy readable by every app, not only this one.
        dstFile.setReadable(true, false);

        // On API 24 and above, the URI comes from the app's FileProvider authority and is built
        // from the Glide cache file. Older versions use a plain file URI of the copy.
        Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f) :
                Uri.fromFile(dstFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

        // The scan callback is not delivered on the main thread, so the toast is posted through
        // runOnUiThread.
        MediaScannerConnection.scanFile(context,
                new String[]{dstFile.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(), context.getString(R.string.image_saved), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                });
    }

    @Override
    protected File doInBackground(String... params) {
        // params[0] is an image id, not a URL. The URL is resolved through Utils and kept in a
        // field for saveInGallery.
        mFilename = params[0];
        url = Utils.getUrlFromId(mFilename);

        File file = null;
        // get() blocks this background thread until Glide finishes, and SIZE_ORIGINAL keeps full
        // resolution. Any exception is logged and leaves file null.
        try {
            file = Glide.with(context)
                    .downloadOnly()
                    .load(url)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (Exception e) {
            Log.w("SHARE", "Sharing " + url + " failed", e);
        }

        return file;
    }

    @Override
    protected void onPostExecute(File file) {

        // A null file means the download failed, and nothing is saved or shown.
        if (file == null) {
            return;
        }

        saveInGallery(file);

    }

}
