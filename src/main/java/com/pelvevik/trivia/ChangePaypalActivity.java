/*
 * A screen that shows and updates the PayPal email stored for the signed-in phone number. On
 * creation it starts LoadPaypalTask, which fetches the current email on a worker thread and fills
 * the text field. Each tap on the update button starts SavePaypalTask, which posts the field's
 * text and toasts the server's reason. Both requests identify the user by the saved country code
 * joined to the phone number and pass the saved jwt along, so those preferences must already be
 * set.
 */
package com.pelvevik.trivia;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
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
     * A missing key comes back as an empty string, so an unset value becomes an empty piece of the
     * request rather than null.
     */
    public String getPreference(String key)
    {
        return getSharedPreferences(Constants.prefsName, MODE_PRIVATE).getString(key, "");
    }

    /**
     * Runs on SavePaypalTask's worker thread and reads the text field there; the body joins the
     * phone parts, so country code 48 and number 123 send phonenumber 48123.
     */
    public String savePaypal()
    {
        String countryCode = getPreference("countrycode");
        String phoneNumber = getPreference("phonenumber");
        String email = paypalEditText.getText().toString();
        HashMap postdata = new HashMap();
        postdata.put("phonenumber", countryCode + phoneNumber);
        postdata.put("email", email);
        String jwt = getPreference("jwt");

        WebRequest webreq = new WebRequest();
        String response = webreq.sendRequest("https://quizhost.example/api/v3/savePaypal", 2, postdata, jwt);
        Logger.info("Trivia", "phonenumber: " + phoneNumber + " email " + email);
        Logger.info("Trivia", "WebRequest: " + response);
        return response;
    }

    /**
     * Runs on LoadPaypalTask's worker thread; the user key is appended straight to the path, for
     * example .../userPaypal/48123, with no separator between country code and number.
     */
    public String fetchPaypal()
    {
        String countryCode = getPreference("countrycode");
        String phoneNumber = getPreference("phonenumber");
        String jwt = getPreference("jwt");

        WebRequest webreq = new WebRequest();
        String response = webreq.get((new StringBuilder()).append("https://quizhost.example/api/v3/userPaypal/").append(countryCode).append(phoneNumber).toString(), jwt);
        Logger.info("Trivia", "WebRequest: " + response);
        return response;
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_change_paypal);
        // Replaces the thread policy with one that permits everything, so StrictMode does not
        // reject disk or network work on this thread.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        paypalEditText = findViewById(R.id.et_paypal);
        backButton = findViewById(R.id.buttonback);
        backButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view)
            {
                finish();
            }

        });
        // Each tap starts a new save task, so repeated taps send repeated requests; the initial
        // load is started only after every view field is bound, since its result writes to
        // paypalEditText.
        updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view)
            {
                (new SavePaypalTask()).execute(new Void[0]);
            }

        });
        (new LoadPaypalTask()).execute(new Void[0]);
    }

    /**
     * Raw AsyncTask: doInBackground forwards to fetchInBackground on a worker thread and
     * onPostExecute hands the string to handleResponse on the UI thread.
     */
    public class LoadPaypalTask extends AsyncTask
    {

        protected String fetchInBackground(Void avoid[])
        {
            return fetchPaypal();
        }

        protected void handleProgress(Void avoid[]){}

        /**
         * success arrives as a string and Boolean.valueOf yields true only for "true" in any case.
         * Both success and data must be present even on failure, because data is read first; a
         * missing key or text that is not JSON ends in the catch block, which only logs.
         */
        protected void handleResponse(String response)
        {
            Logger.info("Trivia", response);
            Boolean success = Boolean.valueOf(false);
            try
            {
                JSONObject jsonobject = new JSONObject(response);
                success = Boolean.valueOf(jsonobject.getString("success"));
                String paypal = jsonobject.getString("data");
                if (success.booleanValue())
                {
                    paypalEditText.setText(paypal);
                } else
                {
                    String reason = jsonobject.getString("reason");
                    ToastHelper.showToast(getApplicationContext(), reason);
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
         * Whatever success says, the server's reason is toasted, so the response needs a reason
         * key in both outcomes or the catch block logs instead.
         */
        protected void handleResponse(String response)
        {
            Logger.info("Trivia", response);
            try
            {
                JSONObject jsonobject = new JSONObject(response);
                Boolean.valueOf(jsonobject.getString("success"));
                String reason = jsonobject.getString("reason");
                ToastHelper.showToast(getApplicationContext(), reason);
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
