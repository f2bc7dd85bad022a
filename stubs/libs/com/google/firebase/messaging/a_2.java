// Stand-in for Firebase's received push message (a_2, RemoteMessage): sender, data and notification.
package com.google.firebase.messaging;

import java.util.Map;

public class a_2 {

    /** The notification part of a message. */
    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** getBody */
        public String a() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public a_2(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    /** getFrom */
    public String a() {
        return from;
    }

    /** getData */
    public Map<String, String> b() {
        return data;
    }

    /** getNotification: null when the message has none */
    public Notification c() {
        return notification;
    }
}
