// Stand-in for Firebase Cloud Messaging (not served here): nothing arrives from a server; a
// "com.google.firebase.MESSAGING_EVENT" intent started at the service is turned into a
// RemoteMessage from its String extras and handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    String value = extras.getString(key); // null if not a String
                    if (value != null) data.put(key, value);
                }
            }
            onMessageReceived(new RemoteMessage(data));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {}

    /**
     * Never called in this stub, whereas Firebase calls it whenever a new token is issued.
     */
    public void onNewToken(String token) {}
}
