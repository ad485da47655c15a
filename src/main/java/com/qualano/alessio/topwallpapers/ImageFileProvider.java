package com.qualano.alessio.topwallpapers;

import android.net.Uri;

public class ImageFileProvider extends androidx.core.content.FileProvider {

    @Override
    public String getType(Uri uri) {
        // Every URI served here reports a generic image type, whatever the file's real format, so
        // receivers treat shared files as images.
        return "image/*";
    }
}
