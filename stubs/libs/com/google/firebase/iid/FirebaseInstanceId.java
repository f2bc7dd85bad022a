// Stand-in for Firebase's FirebaseInstanceId (a push service), without network: this install's
// token is a random UUID made once and kept in its own preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private Context context;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The services pass their context in, as the real library finds the app's own. */
    static void attach(Context context) {
        instance.context = context.getApplicationContext();
    }

    public String getToken() {
        if (context == null) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return token;
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String saved = prefs.getString("token", null);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            prefs.edit().putString("token", saved).apply();
        }
        return saved;
    }
}
