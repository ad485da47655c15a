/*
 * Static helpers for a wallpaper app. Most of them read and rewrite the favorites list, stored as
 * a JSON array of strings under "Favorites_key" in the "Favorites" shared preferences. Each entry
 * is an image id, optionally followed by "|t" or "|f" for whether it takes part in cycling. Every
 * writer parses the stored text, builds or edits a JSONArray and commits the whole array back.
 * getFavoritesWallsArray turns entries into Wall objects, and the cycle-enabled filters and
 * areFavoritesMixed build on it. The rest builds image URLs, copies and reads files, starts
 * intents, and keeps the loop interval and one-shot flags.
 */
package com.qualano.alessio.topwallpapers.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.qualano.alessio.topwallpapers.GalleryActivity;
import com.qualano.alessio.topwallpapers.model.Wall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    /**
     * Base64-decodes input, then XORs byte i with key byte i % (key length - 1), so the cycle
     * covers every key byte except the last. With key "abcd", lenk is 3 and data byte 5 is paired
     * with key index 2. The result is turned into text with the platform default charset.
     */
    public static String xorDecode(String input, String key){
        byte[] data = Base64.decode(input, Base64.DEFAULT);
        byte[] buff = new byte[data.length];
        byte[] kbuff = key.getBytes();

        int lenalt = data.length;
        int lenk = kbuff.length - 1;
        for(int i = 0; i<lenalt; i++){
            int kboff = i % lenk;
            buff[i] = (byte) (data[i] ^ kbuff[kboff]);
        }

        return new String(buff);
    }

    /**
     * Appends imageId to the stored array, starting a new array when nothing or an empty string is
     * stored. No duplicate check is made, so adding the same id twice stores two entries. commit
     * writes synchronously before returning.
     */
    public static void addImageFavorites(Activity activity, String imageId){
        SharedPreferences prefs = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("Favorites_key", null);
        JSONArray jsonArray = null;
        if (restoredText != null && !(restoredText.equals(""))) {
            try {
                jsonArray = new JSONArray(restoredText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            jsonArray = new JSONArray();
        }
        jsonArray.put(imageId);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites_key", jsonArray.toString());
        editor.commit();
    }

    /**
     * Looks only at cycle-enabled favorites and returns true as soon as both a GIF-type wall and a
     * static wall have been seen. An empty list, or a list of one kind, gives false.
     */
    public static boolean areFavoritesMixed(SharedPreferences prefs) {
        boolean foundGifs = false, foundStatics = false;
        for (Wall wall : getCycEnabledFavorites(prefs)) {
            if(wall.isGifImage())
                foundGifs = true;
            else
                foundStatics = true;
            if(foundGifs && foundStatics)
                return true;
        }
        return false;
    }

    /**
     * Reads from the activity's own preferences (getPreferences, a different file from
     * "Favorites") and defaults to false. setSharedPreference only ever stores true, so a key
     * works as a one-way flag.
     */
    public static boolean checkSharedPreference(AppCompatActivity activity, String key) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Truncated display height divided by 3.2: a 1920-pixel-high display gives 600.
     */
    public static int containerHeight(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return (int)(displaymetrics.heightPixels / 3.2);
    }

    /**
     * Copies src to dst in 1024-byte chunks, creating or overwriting dst. The nested finally
     * blocks close the output before the input, and each stream is closed even when a read or
     * write throws; the IOException still propagates.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read blocks until at least one byte arrives and returns -1 at end of file, so
                // with a non-empty buffer the > 0 test ends the loop only at end of file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Keeps the favorites whose cycle flag is on, in stored order. When nothing is stored or the
     * text does not parse, this returns an empty list rather than null.
     */
    public static List<Wall> getCycEnabledFavorites(SharedPreferences prefs){
        List<Wall> list = new ArrayList<>();
        Wall[] walls = getFavoritesWallsArray(prefs);
        if (walls == null)
            return list;

        for (Wall wall: walls) {
            if(wall.isCycleEnabled())
                list.add(wall);
        }

        return list;
    }

    /**
     * Narrows the cycle-enabled favorites to GIF-type walls when isGif is true, and to non-GIF
     * walls otherwise. These walls carry no category, so Wall.isGifImage decides by the id's
     * ending.
     */
    public static List<Wall> getCycEnabledFavorites(SharedPreferences prefs, boolean isGif) {
        List<Wall> list = new ArrayList<>();
        List<Wall> favorites = getCycEnabledFavorites(prefs);
        for (Wall wall: favorites) {
            if(isGif && wall.isGifImage())
                list.add(wall);
            else if(!isGif && !wall.isGifImage())
                list.add(wall);
        }
        return list;
    }

    /**
     * Returns the raw stored JSON text, or an empty string when nothing is stored.
     */
    public static String getFavoritesString(Context context){
        SharedPreferences prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        return prefs.getString("Favorites_key", "");
    }

    /**
     * Returns null, not an empty array, when nothing is stored, when the value is empty, or when
     * it fails to parse.
     */
    public static Wall[] getFavoritesWallsArray(SharedPreferences prefs) {
        String restoredText = prefs.getString("Favorites_key", null);
        JSONArray jsonArray = null;
        if (restoredText != null && !(restoredText.equals(""))) {
            try {
                jsonArray = new JSONArray(restoredText);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        else
            return null;

        Wall []retVal = new Wall [jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // split takes a regex, so the pipe is escaped. "abc.jpg|f" gives Wall("abc.jpg")
                // with cycling off; "abc.jpg|t" or a bare "abc.jpg" keeps the default of on.
                String[] splitVals = jsonArray.getString(i).split("\\|");
                retVal[i] = new Wall(splitVals[0]);
                if(splitVals.length > 1 && splitVals[1].equals("f"))
                    retVal[i].setCycleEnabled(false);
            } catch (JSONException e) {
                // An entry that cannot be read as a string leaves its slot null.
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Returns [0, 1, ..., n-1] (n = 3 gives [0, 1, 2]) as a fixed-size list backed by the array.
     * Elements can be set or shuffled, but add and remove throw UnsupportedOperationException.
     */
    public static List<Integer> getListNIntegers(int n) {
        Integer retVal[] = new Integer[n];
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = i;
        }
        return Arrays.asList(retVal);
    }

    /**
     * Defaults to one hour (3,600,000 ms) when no interval has been stored.
     */
    public static long getLoopInterval(SharedPreferences sharedPref) {
        return sharedPref.getLong("INTERVAL_LOOP_KEY", DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * Asks the resolver for the DATA column of uri and returns the first row's value, or null when
     * the query gives no cursor.
     */
    public static String getPath(ContentResolver resolver, Uri uri) {
        String path = null;
        String[] proj = { MediaStore.MediaColumns.DATA };
        Cursor cursor = resolver.query(uri, proj, null, null, null);
        if(cursor != null){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // An empty cursor leaves path null.
            if (cursor.moveToFirst())
                path = cursor.getString(column_index);
            cursor.close();
        }
        return path;
    }


    /**
     * Every dot in the id gets an "l" inserted before it, so "abc.jpg" yields a URL ending in
     * "abcl.jpg".
     */
    public static String getThumbUrlFromId(String parsedImageId) {
        return "https://i.imgur.com/" + parsedImageId.replace(".", "l.");
    }

    public static String getUrlFromId(String imageId) {
        return "https://i.imgur.com/" + imageId;
    }

    /**
     * Swaps each listed image extension for ".mp4", so "abc.gif" becomes ".../abc.mp4". replace
     * acts on every occurrence, not only at the end, and ids with other extensions pass through
     * unchanged.
     */
    public static String getVideoUrlFromId(String imageId){
        return getUrlFromId(imageId).replace(".jpg", ".mp4").replace(".png", ".mp4").replace(".jpeg", ".mp4").replace(".gif", ".mp4");
    }


    public static void goToWalloopPrime(Context context) {
        Intent bazaarIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qualano.alessio.wallooppro"));
        bazaarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(bazaarIntent);
    }

    /**
     * Matches by prefix, so a bare id also matches entries carrying a "|t" or "|f" suffix. Returns
     * false when nothing is stored.
     */
    public static boolean isImagePreferred(Activity activity, String imagePrefix) {
        SharedPreferences prefs = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("Favorites_key", null);
        JSONArray jsonArray = null;
        if (restoredText != null && !(restoredText.equals(""))) {
            try {
                jsonArray = new JSONArray(restoredText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
            return false;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if(((String) jsonArray.get(i)).startsWith(imagePrefix))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads the whole file into memory and returns it as text in the platform default charset.
     * Returns null when opening or reading fails, including for a missing file; try-with-resources
     * closes the stream either way.
     */
    public static String loadJSONFromFile(File file) {
        // The bytes are decoded once, after the whole file is read, so a multi-byte character
        // split across 1024-byte chunks still decodes correctly.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream is = new FileInputStream(file)) {

            byte[] chunk = new byte[1024];
            int count;
            while ((count = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return buffer.toString();
    }

    /**
     * Passes the category index to GalleryActivity under the extra
     * "com.qualano.alessio.CAT_INDEX".
     */
    public static void openGallery(Context context, int catIndex){
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("com.qualano.alessio.CAT_INDEX", catIndex);
        context.startActivity(intent);
    }

    public static void rateApp(Context context) {
        Intent bazaarIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qualano.alessio.topwallpapers"));
        bazaarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(bazaarIntent);
    }

    /**
     * Drops every entry that starts with imagePrefix, whatever its "|t"/"|f" suffix, including
     * other ids that merely begin with the same text. Does nothing when no favorites are stored.
     */
    public static void removeImageFavorites(Activity activity, String imagePrefix) {
        SharedPreferences prefs = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("Favorites_key", null);
        JSONArray jsonArray = null;
        if (restoredText != null && !(restoredText.equals(""))) {
            try {
                jsonArray = new JSONArray(restoredText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
            return;
        try {
            jsonArray = removeJsonObject(jsonArray, imagePrefix);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs even after a caught exception from the filter, in which case the array parsed
        // above is written back unchanged.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites_key", jsonArray.toString());
        editor.commit();
    }

    /**
     * Builds a new array holding every element of jsonArray that does not start with imagePrefix.
     * The input array is not modified.
     */
    private static JSONArray removeJsonObject(JSONArray jsonArray, String imagePrefix) throws JSONException{
        JSONArray newJsonArray = new JSONArray();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++){
            String jsonStr = jsonArray.getString(i);
            if(!jsonStr.startsWith(imagePrefix))
                newJsonArray.put(jsonStr);
        }
        return newJsonArray;
    }

    /**
     * Works like removeJsonObject, except that each entry starting with imagePrefix is replaced by
     * newStr in the same position instead of being dropped. The input array is not modified.
     */
    private static JSONArray replaceJsonObject(JSONArray jsonArray, String imagePrefix, String newStr) throws JSONException{
        JSONArray newJsonArray = new JSONArray();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++){
            String jsonStr = jsonArray.getString(i);
            if(!jsonStr.startsWith(imagePrefix)) {
                newJsonArray.put(jsonStr);
            } else {
                newJsonArray.put(newStr);
            }
        }
        return newJsonArray;
    }

    /**
     * Rewrites every entry starting with imageId as imageId plus "|t" or "|f". For example, with
     * enabled false, "abc.jpg" or "abc.jpg|t" becomes "abc.jpg|f". Nothing happens when no
     * favorites are stored, and an id not in the list is not added.
     */
    public static void setCycleEnabledImageFavorites(Context context, String imageId, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("Favorites_key", null);
        JSONArray jsonArray = null;
        if (restoredText != null && !(restoredText.equals(""))) {
            try {
                jsonArray = new JSONArray(restoredText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
            return;
        try {
            jsonArray = replaceJsonObject(jsonArray, imageId, imageId + (enabled ? "|t" : "|f"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites_key", jsonArray.toString());
        editor.commit();
    }

    /**
     * Replaces the whole stored value with concatImages as given, without parsing it.
     * getFavoritesWallsArray returns null if the text is not a valid JSON array.
     */
    public static void setFavoritesString(Context context, String concatImages) {
        SharedPreferences prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites_key", concatImages);
        editor.commit();
    }

    public static void setLoopInterval(SharedPreferences sharedPref, long interval) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("INTERVAL_LOOP_KEY", interval);
        editor.commit();
    }

    /**
     * Always writes true; no method in this class stores false for a flag.
     */
    public static void setSharedPreference(AppCompatActivity activity, String key) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * Both values are read before either slot is written. An index outside the array therefore
     * throws from get before anything changes, and the unchanged array is committed back.
     */
    public static void swapFavoritesArray(SharedPreferences prefs, int i, int j) {
        String restoredText = prefs.getString("Favorites_key", null);
        JSONArray jsonArray = null;
        if (restoredText != null && !(restoredText.equals(""))) {
            try {
                jsonArray = new JSONArray(restoredText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            return;
        try {
            String iObj = (String) jsonArray.get(i);
            jsonArray.put(i, jsonArray.get(j));
            jsonArray.put(j, iObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites_key", jsonArray.toString());
        editor.commit();
    }
}
