/*
 * Handles Firebase data messages in one of two ways. If the data holds a keys entry, that number
 * is credited through KeyManager. Otherwise the image at the message's image URL is downloaded on
 * the spot, and a notification shows the message text and picture and opens MainActivity when
 * tapped. The channel is ensured before each post, and the fixed notification id means each new
 * notification replaces the last.
 */
package com.qualano.alessio.topwallpapers.service;

import app.loops.KeyManager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.qualano.alessio.topwallpapers.MainActivity;
import com.qualano.alessio.topwallpapers.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handles incoming Firebase messages: adds keys or shows an image notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Keeps the most recently downloaded bitmap, which is null when that download failed.
     */
    Bitmap lastImage;

    private void showNotification(String message, Bitmap image) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_IMMUTABLE give one fixed pending intent; CLEAR_TOP makes any
        // activities above an existing MainActivity close.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE);

        // Creating a channel whose id already exists does not fail, so this can run on every
        // notification.
        createNotificationChannel(getApplicationContext());
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // This channel id must match the one registered in createNotificationChannel for the post
        // to show from Android 8.0 on.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.example.topwallpapers.WALLOOP")
                        .setLargeIcon(image)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setColor(Color.BLACK)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is always used, so a later message replaces the earlier notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the presence of keys picks the branch; the value is parsed as a decimal int, so "5"
        // adds 5, and a non-numeric value throws NumberFormatException out of this method.
        if(remoteMessage.getData().get("keys") != null){
            KeyManager keyManager = new KeyManager(getApplicationContext());
            keyManager.addKeys(Integer.parseInt(remoteMessage.getData().get("keys")));
        }else{
            String message = remoteMessage.getData().get("message");
            String imageURL = remoteMessage.getData().get("image");
            // The download blocks this thread until the image is decoded or fails, and the
            // notification is posted even when the bitmap is null.
            lastImage = downloadBitmap(imageURL);
            showNotification(message, lastImage);
        }

    }

    /**
     * Returns the decoded bitmap, or null on any exception, including a null or malformed URL;
     * decodeStream itself also returns null for data it cannot decode.
     */
    public Bitmap downloadBitmap(String imageUrl) {

        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            // Log exception
            e.printStackTrace();
            return null;
        } finally {
            // The stream and the connection are released whether or not the image decodes.
            try {
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }

    }

    public void createNotificationChannel(Context context) {

        // Channels exist only from Android 8.0, so earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Default importance plus the red light color set on the next lines are what the system
        // applies to notifications in this channel.
        NotificationChannel notificationChannel = new NotificationChannel("com.example.topwallpapers.WALLOOP", "Walloop channel", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);

        notificationManager.createNotificationChannel(notificationChannel);
    }
}
