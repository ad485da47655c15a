/*
 * An empty abstract class that declares no fields or methods.
 */
package com.qualano.alessio.topwallpapers.service;

public abstract class WallpaperHelper {
}
