// Stand-in for Firebase's FirebaseMessagingService (a push service): a Service that the host starts
// with a received message as the Intent's extras: EXTRA_FROM is the sender, EXTRA_NOTIFICATION_BODY
// the notification body (none when absent), every other extra a data entry. Each start hands the
// message to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_NOTIFICATION_BODY = "notification_body";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        Map<String, String> data = new HashMap<>();
        String from = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                if (key.equals(EXTRA_FROM)) {
                    from = value;
                } else if (key.equals(EXTRA_NOTIFICATION_BODY)) {
                    body = value;
                } else {
                    data.put(key, value);
                }
            }
        }
        onMessageReceived(new RemoteMessage(from, data, body));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
