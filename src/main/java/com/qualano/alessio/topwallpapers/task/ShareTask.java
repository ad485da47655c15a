/*
 * Fetches an image by id through Glide's download-only cache on a background thread, exposes the
 * cached file through the app's FileProvider and opens a chooser to share it with ACTION_SEND. A
 * failed download is only logged, and then no chooser appears.
 */
package com.qualano.alessio.topwallpapers.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.qualano.alessio.topwallpapers.R;
import com.qualano.alessio.topwallpapers.common.Utils;

import java.io.File;

public class ShareTask extends AsyncTask<String, Void, File> {

    private final AppCompatActivity context;

    public ShareTask(AppCompatActivity context) {
        this.context = context;
    }

    private void share(final Uri bmpUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        // NEW_TASK is set on the inner intent; the chooser itself starts with request code 2.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.share_image)), 2);
    }

    @Override
    protected File doInBackground(String... params) {
        String url = Utils.getUrlFromId(params[0]);

        File file = null;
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

        if (file == null) {
            return;
        }

        // Here the FileProvider URI is used on every API level, and the Glide cache file is shared
        // directly without copying it. If the authority does not match a provider declared by the
        // app, getUriForFile throws IllegalArgumentException.
        final Uri bmpUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

        share(bmpUri);
    }

}
