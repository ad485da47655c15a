/*
 * Fetches an image by id through Glide's cache, copies it into the app's files directory under a
 * fixed name, and opens a chooser for ACTION_ATTACH_DATA so the user picks an app to apply the
 * image with. mUrl carries the resolved URL from the background phase to onPostExecute, where it
 * decides the extension.
 */
package com.qualano.alessio.topwallpapers.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.qualano.alessio.topwallpapers.R;
import com.qualano.alessio.topwallpapers.common.Utils;

import java.io.File;
import java.io.IOException;

public class SetAsTask extends AsyncTask<String, Void, File> {

    private final AppCompatActivity context;
    private String mUrl;

    public SetAsTask(AppCompatActivity context) {
        this.context = context;
    }

    private void setAs(final Uri bmpUri) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(bmpUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // The read grant lets the chosen app open a content URI from this app's FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser result returns to the activity's onActivityResult with request code 1.
        context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.set_as_background)), 1);
    }

    @Override
    protected File doInBackground(String... params) {
        String url = Utils.getUrlFromId(params[0]);
        mUrl = url;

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

        // Any URL not ending in ".png" is treated as ".jpg".
        final String ext = (mUrl.endsWith(".png")) ? ".png" : ".jpg";

        // The fixed name means each call overwrites the previous copy, keeping at most one file
        // per extension.
        File dstFile = new File(context.getFilesDir(), "acmtioc338mdm" + ext);
        try {
            Utils.copy(file, dstFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        dstFile.setReadable(true, false);

        // On API 24 and above, the URI comes from the app's FileProvider and is built from the
        // Glide cache file. Older versions use a file URI of the copy.
        final Uri bmpUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) :
                Uri.fromFile(dstFile);

        setAs(bmpUri);
    }

}
