/*
 * Holds the preference key names the GIF wallpaper engine reads.
 */
package com.qualano.alessio.topwallpapers.service;

public abstract class WallpaperSupport {

    public static final String GIF_SPEED = "GIF_SPEED";
    public static final String GIF_ID = "GIF_ID";
}
