package com.pelvevik.trivia;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePaypalActivity extends AppCompatActivity
{
    Button backButton;
    Button updateButton;
    EditText paypalEditText;

    public ChangePaypalActivity()
    {
    }

    /**
     * A missing key yields an empty string.
     */
    public String getPreference(String s)
    {
        return getSharedPreferences(Constants.prefsName, 0).getString(s, "");
    }

    /**
     * Called from SavePaypalTask off the UI thread. The phone number is sent as country code and
     * number joined with no separator, so "48" and "123456789" become "48123456789".
     */
    public String savePaypal()
    {
        String s = getPreference("countrycode");
        String s1 = getPreference("phonenumber");
        String s2 = paypalEditText.getText().toString();
        HashMap hashmap = new HashMap();
        hashmap.put("phonenumber", s + s1);
        hashmap.put("email", s2);
        String s3 = getPreference("jwt");

        WebRequest webrequest = new WebRequest();
        s = webrequest.sendRequest("https://quizhost.example/api/v3/savePaypal", 2, hashmap, s3);
        Logger.info("Trivia", "phonenumber: " + s1 + " email " + s2);
        Logger.info("Trivia", "WebRequest: " + s);
        return s;
    }

    /**
     * The request path ends with country code and phone number joined, and the jwt preference goes
     * with the request.
     */
    public String fetchPaypal()
    {
        String s = getPreference("countrycode");
        String s1 = getPreference("phonenumber");
        String s2 = getPreference("jwt");

        WebRequest webrequest = new WebRequest();
        s = webrequest.get((new StringBuilder()).append("https://quizhost.example/api/v3/userPaypal/").append(s).append(s1).toString(), s2);
        Logger.info("Trivia", "WebRequest: " + s);
        return s;
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_change_paypal);
        // permitAll stops StrictMode from rejecting network or disk work on the UI thread.
        // StrictMode exists only from API 9, hence the version check.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // 128 is FLAG_KEEP_SCREEN_ON.
        getWindow().addFlags(128);
        paypalEditText = (EditText)findViewById(R.id.et_paypal);
        backButton = (Button)findViewById(R.id.buttonback);
        backButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view)
            {
                finish();
            }

        });
        updateButton = (Button)findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener(){

            // Every tap starts a new save; touches stay enabled, so several saves can be in flight
            // at once.
            public void onClick(View view)
            {
                (new SavePaypalTask()).execute(new Void[0]);
            }

        });
        (new LoadPaypalTask()).execute(new Void[0]);
    }

    /**
     * doInBackground runs the fetch off the UI thread, and onPostExecute hands the reply to
     * handleResponse on the UI thread.
     */
    public class LoadPaypalTask extends AsyncTask
    {

        protected String fetchInBackground(Void avoid[])
        {
            return fetchPaypal();
        }

        protected void handleProgress(Void avoid[]){}

        /**
         * Boolean.valueOf makes only "true" (any case) count as success. "data" is read before the
         * success check, so a reply without it goes to the JSONException branch and shows no
         * reason toast.
         */
        protected void handleResponse(String s)
        {
            Logger.info("Trivia", s);
            Boolean boolean1 = Boolean.valueOf(false);
            try
            {
                JSONObject jsonobject = new JSONObject(s);
                boolean1 = Boolean.valueOf(jsonobject.getString("success"));
                String s1 = jsonobject.getString("data");
                if (boolean1.booleanValue())
                {
                    paypalEditText.setText(s1);
                } else
                {
                    String s2 = jsonobject.getString("reason");
                    ToastHelper.showToast(getApplicationContext(), s2);
                }
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
                Logger.info("Trivia", jsonexception.toString());
            }
        }

        protected Object doInBackground(Object aobj[])
        {
            return fetchInBackground((Void[])aobj);
        }

        protected void onPostExecute(Object obj)
        {
            handleResponse((String)obj);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Object aobj[])
        {
            handleProgress((Void[])aobj);
        }

    }


    public class SavePaypalTask extends AsyncTask
    {

        protected String saveInBackground(Void avoid[])
        {
            return savePaypal();
        }

        protected void handleProgress(Void avoid[]){}

        /**
         * The reason is toasted whatever "success" says; a reply without "reason" only gets
         * logged.
         */
        protected void handleResponse(String s)
        {
            Logger.info("Trivia", s);
            Boolean.valueOf(false);
            try
            {
                JSONObject jsonobject = new JSONObject(s);
                Boolean.valueOf(jsonobject.getString("success"));
                String s1 = jsonobject.getString("reason");
                ToastHelper.showToast(getApplicationContext(), s1);
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
                Logger.info("Trivia", jsonexception.toString());
            }
        }

        protected Object doInBackground(Object aobj[])
        {
            return saveInBackground((Void[])aobj);
        }

        protected void onPostExecute(Object obj)
        {
            handleResponse((String)obj);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Object aobj[])
        {
            handleProgress((Void[])aobj);
        }

    }


}
