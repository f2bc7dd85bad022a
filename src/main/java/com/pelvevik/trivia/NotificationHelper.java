/*
 * Posts a system notification that launches a given Intent when tapped. The Context passed to the
 * constructor supplies the PendingIntent, the icons and the notification service.
 */
package com.pelvevik.trivia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

//Create an helper class for handling system notifications outside app
public class NotificationHelper {

    //Instance variables
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    //Show a system notification that opens the given intent
    public void showNotification(String title, String body, Intent intent) {
        // Request code 234 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
        // replaces its extras with this intent's. An older notification would therefore open with
        // the newest data.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 234, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is fixed at 234, each call replaces the previous notification instead of
        // adding another.
        notificationManager.notify(234, notification);
    }
}
