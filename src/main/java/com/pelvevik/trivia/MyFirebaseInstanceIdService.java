/*
 * Reacts to Firebase instance ID token refreshes by storing the new token while remembering the
 * previous one, then, when a phone number has already been saved, posts both tokens with that
 * number and the stored jwt to the registertoken endpoint from an AsyncTask. The deviceToken and
 * oldDeviceToken fields carry values from onTokenRefresh to the background request, so they must
 * be set before DeviceTokenTask runs. Without a saved phone number nothing is sent and the token
 * stays only in preferences.
 */
package com.pelvevik.trivia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Set in onTokenRefresh and read later by registerDeviceToken on the worker thread.
     */
    String deviceToken;
    String oldDeviceToken;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.debug("Trivia", "Refreshed token: " + refreshedToken);

        // Send the Instance ID token to the app server.
        deviceToken = refreshedToken;
        // The previous token has to be read before savePref overwrites it, otherwise the old and
        // new values sent to the server would be the same.
        oldDeviceToken = getPref("devicetoken");
        savePref("devicetoken", deviceToken);


        uploadDeviceToken(refreshedToken);
    }

    public void uploadDeviceToken(String refreshedToken){
        String phonenumber = getPref("phonenumber");
        // getPref returns "" when nothing is stored, so no request is made until a phone number
        // has been saved.
        if(!phonenumber.equals("")) {
            new DeviceTokenTask().execute();
        }
    }

    public void savePref(String prefname, String newval) {
        SharedPreferences settings;
        settings = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefname, newval);
        editor.apply();
        Logger.info("Trivia", prefname + ":" + newval);
    }

    public String registerDeviceToken() {
        HashMap<String, String> map;

        String phonenumber = getPref("phonenumber");
        String olddevicetoken = oldDeviceToken;

        map = new HashMap<>();
        // The stored "phonenumber" is sent as is, without prefixing the country code; the
        // "android" entry is always "1".
        map.put("phonenumber", phonenumber);
        map.put("devicetoken", deviceToken);
        map.put("olddevicetoken", olddevicetoken);
        map.put("android", "1");
        String jwt = getPref("jwt");

        WebRequest surveyWebReq = new WebRequest();
        String serverResponse = surveyWebReq.sendRequest("https://api.quiz.example/api/v3/registertoken", 2, map, jwt);
        Logger.info("Trivia", "registertoken: " + map.toString());
        Logger.info("Trivia", serverResponse);

        return serverResponse;
    }
    public String getPref(String prefname) {
        SharedPreferences settings;
        String value;
        settings = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        value = settings.getString(prefname, "");   // access shared value
        return value; // return stored value
    }

    private class DeviceTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... param) {
            return registerDeviceToken();
        }

        @Override
        protected void onPostExecute(String response) {
            Logger.info("Trivia", response);

            Boolean success=false;

            try {
                JSONObject json = new JSONObject(response);
                success = Boolean.valueOf(json.getString("success")) ;
                // The token is saved again whenever the reply parses and contains "success",
                // whatever its value.
                savePref("devicetoken", deviceToken);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Void... param) {

            super.onProgressUpdate(param);
        }
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

    }
}
