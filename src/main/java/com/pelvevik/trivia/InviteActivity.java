/*
 * A screen that loads the user's details, shows the username on a button and lets the user share a
 * text built from that username. LoadUserDetailsTask blocks touches and shows a progress dialog,
 * fetches the details on a worker thread, saves the username to shared preferences and then
 * restores touches; the share button reads that saved username back. The preference helpers use
 * the same preferences file as the other screens, which supplies countrycode, phonenumber and jwt.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends AppCompatActivity
{
    private Button shareButton;
    private Button usernameButton;

    public InviteActivity()
    {
    }

    /**
     * Clearing FLAG_NOT_TOUCHABLE lets the window take touches again.
     */
    private void allowTouches()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Setting FLAG_NOT_TOUCHABLE with itself as the mask changes only that bit; handleResponse
     * undoes it with allowTouches.
     */
    private void blockTouches()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Runs on the task's worker thread and GETs userDetails with the country code and number
     * joined into one path segment, passing the saved jwt along.
     */
    public String fetchUserDetails()
    {
        String countryCode = getPreference("countrycode");
        String phoneNumber = getPreference("phonenumber");
        String jwt = getPreference("jwt");
        WebRequest webreq = new WebRequest();
        String response = webreq.get((new StringBuilder()).append("https://quizhost.example/api/v3/userDetails/").append(countryCode).append(phoneNumber).toString(), jwt);
        Logger.info("Trivia", (new StringBuilder()).append("WebRequest: https://quizhost.example/api/v3/userDetails/").append(countryCode).append(phoneNumber).append(" -->").append(countryCode).append(phoneNumber).append(response).toString());
        return response;
    }

    public String getPreference(String key)
    {
        return getSharedPreferences(Constants.prefsName, MODE_PRIVATE).getString(key, "");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so the share
     * button sees the new username immediately.
     */
    public void savePreference(String key, String value)
    {
        SharedPreferences.Editor editor = getSharedPreferences(Constants.prefsName, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_invite);
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener(){

            public void onClick(View view)
            {
                finish();
            }

        });
        (new LoadUserDetailsTask(this)).execute(new Void[0]);
        // The load task is started above before this field is set, but its onPostExecute runs on
        // the main thread only after onCreate returns, so usernameButton is bound by the time
        // handleResponse uses it.
        usernameButton = findViewById(R.id.btnusername);
        shareButton = findViewById(R.id.btnshare);
        shareButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view)
            {
                // The username stays empty until some load has succeeded, in this visit or an
                // earlier one, since the preference persists; the shared text is the tx_pleasewait
                // string followed by it.
                String username = getPreference("username");
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT", (new StringBuilder()).append(getText(R.string.tx_pleasewait)).append(username).toString());
                intent.setType("text/plain");
                startActivity(intent);
            }

        });
    }

    public class LoadUserDetailsTask extends AsyncTask
    {

        private Context context;
        private ProgressDialog progressDialog;

        protected String fetchInBackground(Void avoid[])
        {
            return fetchUserDetails();
        }

        protected void handleProgress(Void avoid[])
        {
        }

        /**
         * data holds a JSON string that is parsed a second time. Each getString on it requires
         * that key, so a response missing pic, earning, paypal, correctanswer or balancelive
         * throws before the username is saved or shown.
         */
        protected void handleResponse(String response)
        {
            Logger.info("Trivia", (new StringBuilder()).append("progress 4 ").append(response).toString());
            Boolean success = Boolean.valueOf(false);
            try
            {
                JSONObject jsonobject = new JSONObject(response);
                success = Boolean.valueOf(jsonobject.getString("success"));
                if (success.booleanValue())
                {
                    JSONObject data = new JSONObject(jsonobject.getString("data"));
                    data.getString("pic");
                    String username = data.getString("username");
                    data.getString("earning");
                    data.getString("paypal");
                    data.getString("correctanswer");
                    data.getString("balancelive");
                    savePreference("username", username);
                    Logger.info("Trivia", (new StringBuilder()).append("usernametext ").append(username).toString());
                    usernameButton.setText(username);
                } else
                {
                    jsonobject.getString("reason");
                }
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
                Logger.info("Trivia", jsonexception.toString());
            }
            // Placed after the catch so the dialog closes and touches return both on success and
            // on a JSON error.
            progressDialog.dismiss();
            allowTouches();
        }

        protected Object doInBackground(Object aobj[])
        {
            return fetchInBackground((Void[])aobj);
        }

        protected void onPostExecute(Object obj)
        {
            handleResponse((String)obj);
        }

        /**
         * Touches are blocked before the dialog appears, and the dialog is built on the activity
         * passed to the constructor.
         */
        protected void onPreExecute()
        {
            blockTouches();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        protected void onProgressUpdate(Object aobj[])
        {
            handleProgress((Void[])aobj);
        }

        LoadUserDetailsTask(Context ctx)
        {
            progressDialog = null;
            context = null;
            context = ctx;
        }
    }


}
