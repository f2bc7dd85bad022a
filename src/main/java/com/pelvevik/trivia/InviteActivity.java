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
import android.widget.Button;
import android.widget.ImageView;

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
     * 16 is FLAG_NOT_TOUCHABLE; clearing it lets the window take touches again.
     */
    private void allowTouches()
    {
        getWindow().clearFlags(16);
    }

    /**
     * While set, the window ignores all touches until allowTouches runs.
     */
    private void blockTouches()
    {
        getWindow().setFlags(16, 16);
    }

    /**
     * The path is userDetails/ followed by country code and phone number joined with no separator.
     */
    public String fetchUserDetails()
    {
        String s = getPreference("countrycode");
        String s1 = getPreference("phonenumber");
        String s2 = getPreference("jwt");
        WebRequest webrequest = new WebRequest();
        String s3 = webrequest.get((new StringBuilder()).append("https://quizhost.example/api/v3/userDetails/").append(s).append(s1).toString(), s2);
        Logger.info("Trivia", (new StringBuilder()).append("WebRequest: https://quizhost.example/api/v3/userDetails/").append(s).append(s1).append(" -->").append(s).append(s1).append(s3).toString());
        return s3;
    }

    public String getPreference(String s)
    {
        return getSharedPreferences(Constants.prefsName, 0).getString(s, "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later.
     */
    public void savePreference(String s, String s1)
    {
        SharedPreferences.Editor editor = getSharedPreferences(Constants.prefsName, 0).edit();
        editor.putString(s, s1);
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
        ((ImageView)findViewById(R.id.imgback)).setOnClickListener(new View.OnClickListener(){

            public void onClick(View view)
            {
                finish();
            }

        });
        (new LoadUserDetailsTask(this)).execute(new Void[0]);
        usernameButton = (Button)findViewById(R.id.btnusername);
        shareButton = (Button)findViewById(R.id.btnshare);
        shareButton.setOnClickListener(new View.OnClickListener(){

            // The shared text is the tx_pleasewait string followed by the stored username. That is
            // empty until LoadUserDetailsTask has saved one, in this run or an earlier one.
            public void onClick(View view)
            {
                String s = getPreference("username");
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT", (new StringBuilder()).append(getText(R.string.tx_pleasewait)).append(s).toString());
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
         * Every path ends by dismissing the dialog and restoring touches, including a JSON error.
         */
        protected void handleResponse(String s)
        {
            Logger.info("Trivia", (new StringBuilder()).append("progress 4 ").append(s).toString());
            Boolean boolean1 = Boolean.valueOf(false);
            try
            {
                JSONObject jsonobject = new JSONObject(s);
                boolean1 = Boolean.valueOf(jsonobject.getString("success"));
                if (boolean1.booleanValue())
                {
                    JSONObject data = new JSONObject(jsonobject.getString("data"));
                    // Each getString here throws if its field is missing, so all of these fields
                    // must be present before the username is saved or shown.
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
         * Touches are blocked before the dialog appears and stay blocked until handleResponse
         * finishes.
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

        /**
         * The context given here is the one the progress dialog is built on.
         */
        LoadUserDetailsTask(Context context1)
        {
            progressDialog = null;
            context = null;
            context = context1;
        }
    }


}
