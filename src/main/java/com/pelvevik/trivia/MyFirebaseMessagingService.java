/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * handles the data payload and the notification payload separately, so a message carrying both can
 * produce more than one notification. A data payload with "title" and "description" keys goes to
 * showNotification, which opens DashboardActivity when tapped. A notification payload is posted
 * through sendNotification and NotificationHelper below API 26, or through a Notification.Builder
 * that opens MainActivity on API 26 and up. Both paths fill the notificationManager and channel
 * fields on first use and share them, so whichever path first needs the channel in this service
 * instance decides its settings.
 */
package com.pelvevik.trivia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationManager notificationManager;
    /**
     * Created by the first API 26+ caller in this service instance and then reused. Later callers
     * skip creation, so the name and description stay those of the first caller: either the data
     * title and description, or the fixed live-game text.
     */
    private NotificationChannel channel;
    private String channelId = "1";

    /**
     * Returns R.mipmap.ic_launcher on every API level; only the pre-O branch of showNotification
     * uses the result.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        if (useWhiteIcon) {
        }
        return R.mipmap.ic_launcher;
    }


    /**
     * Posts a notification for a data message. On API 26+ the title argument only names the
     * channel, the shown title is the fixed app title, and the id is 0. Below API 26 the title is
     * shown in a big-text style and the id is 1251. Each branch reuses one fixed id, so a newer
     * message replaces the one still shown from the same branch instead of stacking.
     */
    private void showNotification(String title, String content)
    {
        if(notificationManager == null){
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }



        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            Intent intentMain = new Intent(this, DashboardActivity.class);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            if(channel == null){
                channel = new NotificationChannel("odpo_my_notification_channel",title, android.app.NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(content);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            // The channel id given to the constructor is overridden by setChannelId at the end of
            // the chain, so the notification goes to the channel registered above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "0");
            // setFlags replaces the flag added earlier. With CLEAR_TOP plus SINGLE_TOP, a
            // DashboardActivity already on top receives the intent in onNewIntent instead of being
            // recreated.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1251, intentMain,
                    PendingIntent.FLAG_ONE_SHOT);


            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentTitle("Quizapp.example")
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(content)
                    .setChannelId("odpo_my_notification_channel");


                    Notification notification = builder.build();
                    notificationManager.notify(0, notification);
        }else {

            Intent intentMain = new Intent(this, DashboardActivity.class);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1251, intentMain,
                    PendingIntent.FLAG_ONE_SHOT);

            // Below API 26 no channel carries the sound, so the default notification sound is set
            // on the notification itself.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.colorPrimary))
                    .setSound(defaultSoundUri)
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title)
                            .bigText(content))
                    .setChannelId("odpo_my_notification_channel");


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1251, builder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.debug("Trivia", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.debug("Trivia", "Message data payload: " + remoteMessage.getData());

            try {
                // Builds JSON from the data map. getString throws JSONException if "title" or
                // "description" is missing; that skips this notification but still lets the
                // notification payload below be handled.
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());

                String title = jsonObject.getString("title");
                String message = jsonObject.getString("description");

                showNotification(title, message);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.debug("Trivia", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Data-only messages carry no notification payload to display below.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        // Below API 26 the body is posted through NotificationHelper twice: first titled with the
        // sender from getFrom, then with the fixed app title.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            //Display custom Notification with new intent
            Logger.info("Trivia", "SDK_INT < 26");
            sendNotification(remoteMessage.getFrom(), remoteMessage.getNotification().getBody());
            sendNotification("Quizapp.example", remoteMessage.getNotification().getBody());
        } else {

            NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Logger.info("Trivia", "SDK_INT >= ANDROID O");

                if(notificationManager == null){
                    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                }
                // Created here only if showNotification has not already created the channel in
                // this service instance; otherwise the existing channel and its settings are used.
                if(channel == null){
                    channel = new NotificationChannel("odpo_my_notification_channel","Live Game", android.app.NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Notification about the live game about to happen");
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
                    channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }

                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This content intent is replaced by the setContentIntent call after the
                // TaskStackBuilder, so the stack-built pending intent is the one that fires.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification.Builder builder = new Notification.Builder(getApplicationContext(),"odpo_my_notification_channel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle("Quizapp.example")
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setTicker(remoteMessage.getNotification().getBody())
                        .setChannelId("odpo_my_notification_channel");

                // Builds the pending intent from a task stack holding MainActivity.
                // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and refreshes
                // its extras on each message.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addNextIntent(notificationIntent);

                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                builder.setContentIntent(resultPendingIntent);
                // Id 1 differs from ids 0 and 1251 used by showNotification, so a
                // notification-payload message does not replace a data-message notification.
                notificationManager.notify(1, builder.build());


            }
        }

    }

    /**
     * Create and show a simple notification that opens the main screen.
     */
    public void sendNotification(String title, String content) {
        // In this class it is called only from the pre-O branch of onMessageReceived.
        NotificationHelper helper = new NotificationHelper(getApplicationContext());
        helper.showNotification(title, content, new Intent(getApplicationContext(), MainActivity.class));
    }
}
