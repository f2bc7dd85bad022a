/*
 * A screen with one switch that mirrors a reminder flag kept on the server. On creation
 * FetchStatusTask fetches the status for the saved phone number and sets the switch from the
 * reply's "success" field. Tapping the switch runs SetReminderTask, which sends the number and
 * device token, toasts the server's "reason", and then starts a new FetchStatusTask so the switch
 * ends up at the server's value. Each task blocks window touches and shows a progress dialog while
 * its request runs on the worker thread; the result handlers run on the main thread.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends AppCompatActivity {

    /**
     * Set only from status fetch results; a tap on it starts SetReminderTask.
     */
    private Switch reminderSwitch;

    /**
     * Blocks touches on the whole window while a request runs. Every task locks in onPreExecute
     * and unlocks in its result handler, or in that of the status fetch it starts, so the calls
     * must stay paired.
     */
    private void lockTouch() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void unlockTouch() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Returns the empty string for a missing key, so an unsaved number or token becomes "" in the
     * request path.
     */
    public String loadPref(String prefname) {
        SharedPreferences pref = getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
        String pref_value = pref.getString(prefname, "");
        return pref_value;
    }

    /**
     * Called on the AsyncTask worker thread. The id is country code then number with no separator,
     * e.g. "47" and "400" give "47400", appended to the status path; the saved jwt is passed
     * along. The raw body goes to handleResult unparsed.
     */
    public String fetchStatus() {
        String countrycode = loadPref("countrycode");
        String phonenumber = loadPref("phonenumber");
        String mobile = countrycode + phonenumber;
        String jwt = loadPref("jwt");
        String jsonstring = "";

        WebRequest webreq = new WebRequest();
        jsonstring = webreq.get("https://trivia.example/api/v3/reminderStatus/" + mobile, jwt);
        Logger.info("Trivia", "WebRequest: " + jsonstring);
        return jsonstring;
    }

    /**
     * Uses the same id as fetchStatus plus the device token as a second path segment; an empty
     * token leaves the path ending in a slash. Only these two values are sent, not the switch
     * state.
     */
    public String setReminder() {
        String countrycode = loadPref("countrycode");
        String phonenumber = loadPref("phonenumber");
        String mobile = countrycode + phonenumber;
        String devicetoken = loadPref("devicetoken");
        String jwt = loadPref("jwt");
        String jsonstring = "";

        WebRequest webreq = new WebRequest();
        jsonstring = webreq.get("https://trivia.example/api/v3/reminderSet/" + mobile+ "/" + devicetoken, jwt);
        Logger.info("Trivia", "WebRequest: " + mobile + " : " + devicetoken + " - " + jsonstring);
        return jsonstring;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        // ThreadPolicy needs API 9 or later; permitAll turns off StrictMode's thread checks here.
        if (Build.VERSION.SDK_INT > 8) {
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ImageView back = findViewById(R.id.imgback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        reminderSwitch = findViewById(R.id.switch1);

        // Runs once per creation, so the switch is synced from the server before the user can tap
        // it; touch stays locked until the reply is handled.
        new ReminderActivity.FetchStatusTask(ReminderActivity.this).execute();

        // A Switch has already flipped its own checked state when this listener runs. The set
        // request ignores that state, and the follow-up status fetch overwrites it with the
        // server's.
        reminderSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ReminderActivity.SetReminderTask(ReminderActivity.this).execute();
            }
        });
    }

    /**
     * Loads the reminder state and sets the switch from it; it is started on creation and again
     * after each set request.
     */
    public class FetchStatusTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        /**
         * Used only to build the progress dialog.
         */
        private Context context = null;

        FetchStatusTask(Context context) {
            this.context = context;
        }

        protected String requestInBackground(Void... voids) {
            String response = "";
            response = fetchStatus();

            return response;
        }

        protected void handleResult(String jsonString) {
            Logger.info("Trivia", jsonString);
            Boolean signup_success = false;

            try {
                JSONObject json = new JSONObject(jsonString);
                // getString turns a JSON boolean into "true" or "false", and Boolean.valueOf is
                // true only for "true" in any letter case, so "1" or "yes" unchecks the switch. A
                // missing "success" or "reason" key throws and skips setChecked, leaving the
                // switch as it was.
                Boolean success = Boolean.valueOf(json.getString("success"));
                String reason = json.getString("reason");
                if (success) {
                    reminderSwitch.setChecked(true);
                }
                else {
                    reminderSwitch.setChecked(false);
                }
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia", ex.toString());
            }
            // Reached on both the parsed and the exception path, so the dialog from onPreExecute
            // closes and touch unlocks either way.
            progressDialog.dismiss();

            unlockTouch();
        }

        protected void updateProgress(Void... voids) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Touch is locked before the dialog shows, so no tap slips in while the request
            // starts.
            lockTouch();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }

    /**
     * Sends the reminder request, reports the server's reason and hands the final switch state to
     * a new status fetch.
     */
    public class SetReminderTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        private Context context = null;

        SetReminderTask(Context context) {
            this.context = context;
        }

        protected String requestInBackground(Void... voids) {
            String response = "";
            response = setReminder();

            return response;
        }

        protected void handleResult(String jsonString) {
            Logger.info("Trivia", jsonString);
            Boolean signup_success = false;

            try {
                JSONObject json = new JSONObject(jsonString);
                Boolean success = Boolean.valueOf(json.getString("success"));
                String reason = json.getString("reason");
                // The reason is toasted whatever the success value is.
                ToastHelper.showToast(getApplicationContext(), reason);
                // A fresh status fetch syncs the switch with the server. It locks touch and shows
                // its own dialog, and unlocks when it is done.
                new ReminderActivity.FetchStatusTask(ReminderActivity.this).execute();
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia", ex.toString());
                // No status fetch starts on this path, so touch is unlocked here; on the other
                // path the new fetch unlocks it when done.
                unlockTouch();
            }
            // Closes this task's dialog on both paths; a status fetch started above shows its own.
            progressDialog.dismiss();
        }

        protected void updateProgress(Void... voids) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            lockTouch();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }
}
