/*
 * Shows the user's current balance and stored PayPal address and lets them send a new address.
 * onCreate starts BalanceLoadTask, which fetches userDetails for the saved country code and phone
 * number, keeps any refreshed jwt, and fills tv_balance and et_paypal. The send button copies the
 * et_paypal text into paypalText before starting PaypalUpdateTask, whose background step reads
 * that field. Both tasks disable touch in onPreExecute and enable it again in onPostExecute, so
 * the screen cannot be changed while a request is in flight.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBalanceActivity extends AppCompatActivity {

    /**
     * Kept as a field so onDestroy can reach the task's dialog.
     */
    private BalanceLoadTask balanceLoadTask;
    /**
     * Written on the main thread by the send button and read by updatePaypal on the worker thread;
     * it has to be set before the task is executed.
     */
    private String paypalText;

    // disable touch while processing
    private void disableTouch() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    // enable touch again
    private void enableTouch() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    public String getPref(String prefname) {
        SharedPreferences settings;
        String value;
        settings = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        value = settings.getString(prefname, "");   // access shared value
        return value; // return stored value
    }

    public void savePref(String prefname, String newval) {
        SharedPreferences settings;
        settings = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefname, newval);
        editor.apply();
    }

    /**
     * The path ends with country code plus phone number, e.g. "44" and "7700900123" give
     * "447700900123"; for a Facebook sign-up the code is "" and the number is the email, so the
     * path ends with the email.
     */
    public String fetchBalance() {
        String countrycode = getPref("countrycode");
        String phonenumber = getPref("phonenumber");
        String jwt = getPref("jwt");
        WebRequest surveyWebReq = new WebRequest();

        String url = "https://api.quiz.example/api/v3/userDetails/" + countrycode + phonenumber;
        String serverResponse = surveyWebReq.get(url, jwt);
        Logger.info("Trivia", "WebRequest: https://api.quiz.example/api/v3/userDetails/" + countrycode + phonenumber + " -->" + countrycode + phonenumber + serverResponse);

        return serverResponse;
    }
    /**
     * Sends the combined country code and phone number together with the address last copied into
     * paypalText, plus the stored jwt.
     */
    public String updatePaypal() {
        HashMap<String, String> map;
        String countrycode = getPref("countrycode");
        String phonenumber = getPref("phonenumber");
        String paypal = paypalText;
        map = new HashMap<>();
        map.put("phonenumber", countrycode + phonenumber);
        map.put("paypal", paypal);
        String jwt = getPref("jwt");

        WebRequest surveyWebReq = new WebRequest();
        String serverResponse = surveyWebReq.sendRequest("https://api.quiz.example/api/v3/updatePaypal", 2, map, jwt);
        Logger.info("Trivia", "Regpaypal: " + map.toString());
        Logger.info("Trivia", serverResponse);

        return serverResponse;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_balance);

        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ImageView imgback = findViewById(R.id.imgback);
        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        balanceLoadTask = new MyBalanceActivity.BalanceLoadTask(this);
        balanceLoadTask.execute();


        Button btnSend = findViewById(R.id.btnSEnd);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paypalText = ((EditText) findViewById(R.id.et_paypal)).getText().toString();
                new PaypalUpdateTask().execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog when the activity goes away, so its window is not left
        // attached to a destroyed activity.
        balanceLoadTask.progressDialog.dismiss();
        super.onDestroy();
    }

    public class BalanceLoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        BalanceLoadTask(Context context)
        {
            this.context = context;
        }
        @Override
        protected String doInBackground(Void... param) {
            return fetchBalance();
        }

        @Override
        protected void onPostExecute(String response) {
            Logger.info("Trivia", "progress 4 " + response);

            Boolean success=false;
            String reason;
            try {
                JSONObject json = new JSONObject(response);
                success = Boolean.valueOf(json.getString("success")) ;
                // A jwt in the reply replaces the stored one before success is checked, so it is
                // saved even when the reply reports failure.
                if(json.has("jwt")){
                    String jwt = json.getString("jwt");
                    savePref("jwt", jwt);
                }
                if(success) {
                    // "data" is read with getString and parsed again, which accepts both a nested
                    // object and a JSON text string.
                    JSONObject jsonObject = new JSONObject(json.getString("data"));
                    String balance = jsonObject.getString("currentbalance");
                    String paypal = jsonObject.getString("paypal");

                    TextView tv_balance = findViewById(R.id.tv_balance);
                    tv_balance.setText(balance);

                    EditText et_paypal = findViewById(R.id.et_paypal);
                    et_paypal.setText(paypal);


                } else {
                    reason = json.getString("reason");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
            }
            // Both steps sit outside the try, so the dialog closes and touch comes back even when
            // the reply cannot be parsed.
            progressDialog.dismiss();
            // enable views
            enableTouch();
        }

        @Override
        protected void onPreExecute() {
            // disable views
            disableTouch();

            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... param) {
        }

    }

    /**
     * Shows the server's "reason" text whatever the success value; an unparsable reply shows the
     * connection failure string instead. Touch is disabled before the request and enabled on both
     * paths afterwards.
     */
    private class PaypalUpdateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... param) {
            return updatePaypal();
        }

        @Override
        protected void onPostExecute(String response) {
            Logger.info("Trivia", response);

            Boolean success=false;
            String reason;
            try {
                JSONObject json = new JSONObject(response);
                success = Boolean.valueOf(json.getString("success")) ;
                reason = json.getString("reason");
                ToastHelper.showToast(getApplicationContext(),reason);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
                ToastHelper.showToast(getApplicationContext(), getString(R.string.connection_status_conn_fail));
            }
            // enable views
            enableTouch();
        }
        @Override
        protected void onProgressUpdate(Void... param) {
            super.onProgressUpdate(param);
        }
        @Override
        protected void onPreExecute() {
            // disable views
            disableTouch();

            super.onPreExecute();
        }

    }

}
