/*
 * Confirmation step of phone registration: it shows the stored country code and number, accepts
 * the code sent to that phone, and offers a resend after a countdown. Confirming saves the typed
 * code to shared preferences and runs CodeConfirmTask, which posts it to the confirm endpoint. On
 * success the returned jwt is stored and DashboardActivity replaces this screen. Resending runs
 * ResendCodeTask, which posts the phone number to the register endpoint again and restarts the
 * countdown on success. Shared preferences are the hand-off between the UI thread and the
 * background methods, so a value must be saved before the task that reads it starts.
 */
package com.pelvevik.trivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopRegisterActivity extends android.support.v7.app.AppCompatActivity {

    private ImageView backButton;
    private ScrollView scrollView;

    public String getPreference(String key) {
        SharedPreferences prefs = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public void savePreference(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously but updates the in-memory values at once, so a
        // getPreference on the background thread right after sees the new value.
        editor.apply();
    }

    /**
     * Blocking POST of the stored phone number, run from ResendCodeTask's background thread;
     * returns the raw reply string from WebRequest.sendRequest.
     */
    public String registerPhone() {
        String returnValue = "";

        String phonenumber = getPreference("phonenumber");
        String countrycode = getPreference("countrycode");
        HashMap<String, String> postParams = new HashMap<>();
        // fullphone is plain concatenation, e.g. country code "+1" and number "5550100" give
        // "+15550100"; the parts are also sent separately.
        postParams.put("fullphone", (countrycode + phonenumber));
        postParams.put("countrycode", countrycode);
        postParams.put("phoneonly", phonenumber);

        Logger.info("Trivia", "phonenumber: " + phonenumber);

        String jwt = getPreference("jwt");

        WebRequest webreq = new WebRequest();
        String webResult = webreq.sendRequest("https://quizapp.example/api/v3/register", 2, postParams, jwt);
        Logger.info("Trivia", "WebRequest: " + webResult);

        returnValue = webResult;

        return returnValue;
    }

    /**
     * Reads the code that the confirm button saved just before starting CodeConfirmTask, posts it
     * with the full phone number, and returns the raw reply.
     */
    public String confirmCode() {

        String returnValue = "";

        String countrycode = getPreference("countrycode");
        String phonenumber = getPreference("phonenumber");
        String confirmcode = getPreference("confirmcode");
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("fullphone", (countrycode + phonenumber));
        postParams.put("confirmcode", confirmcode);
        postParams.put("countrycode", countrycode);

        Logger.info("Trivia", "phonenumber: " + phonenumber);

        String jwt = getPreference("jwt");

        WebRequest webreq = new WebRequest();
        String webResult = webreq.sendRequest("https://quizapp.example/api/v3/confirm", 2, postParams, jwt);
        Logger.info("Trivia", "WebRequest: confirm response received");

        returnValue = webResult;

        return returnValue;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_register);

        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Keeps the screen on while the user waits for the code and types it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A final local is needed for the delayed Runnable below; the field keeps the same view.
        final ScrollView scrollView = findViewById(R.id.myscrollView);
        this.scrollView = scrollView;

        TextView tx_phone = findViewById(R.id.tx_phone);
        String countrycode = getPreference("countrycode");
        String phonenumber = getPreference("phonenumber");
        tx_phone.setText(countrycode + phonenumber);

        backButton = findViewById(R.id.imgback);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final TextView countdown = findViewById(R.id.tx_countdown);

        final Button resendConfirmButton = findViewById(R.id.btresend);
        final Button confirmButton = findViewById(R.id.btconfirm);
        final EditText confirmcodeEditText = findViewById(R.id.confirmcode);

        // The resend button starts disabled and is enabled only by the countdown's onFinish.
        resendConfirmButton.setEnabled(false);

        // Counts 59,000 ms in 1,000 ms ticks. onTick shows whole seconds by integer division, so
        // 58,999 ms left shows 58.
        new CountDownTimer(59000, 1000) {

            public void onTick(long millisUntilFinished) {
                countdown.setText(millisUntilFinished / 1000 + " sekund do przesłania kodu");
            }

            public void onFinish() {
                countdown.setText("");
                resendConfirmButton.setEnabled(true);
            }
        }.start();

        resendConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays enabled while the request runs; it is disabled again only when
                // a successful reply restarts the countdown.
                ResendCodeTask resendAsync = new ResendCodeTask();
                resendAsync.execute();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The code must be saved before the task starts, since confirmCode reads it from
                // preferences rather than from the field.
                savePreference("confirmcode", confirmcodeEditText.getText().toString());

                CodeConfirmTask confirmAsync = new CodeConfirmTask();
                confirmAsync.execute();
            }
        });

        // Every focus change, gained or lost, scrolls to the code field 200 ms later.
        confirmcodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0,confirmcodeEditText.getTop());
                    }
                }, 200);
            }
        });

    }



    /**
     * Sends the entered code. On success it stores the new jwt, opens DashboardActivity in a new
     * task and finishes this screen; otherwise it shows the server's reason.
     */
    public class CodeConfirmTask
            extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String answer = confirmCode();
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {

            Logger.info("Trivia","confirm response received");

            Boolean isError = false;

            try {

                JSONObject jsonObject = new JSONObject(result);
                // Boolean.valueOf on the string form means only "true", in any letter case, counts
                // as success.
                Boolean success = Boolean.valueOf(jsonObject.getString("success"));
                // optString gives an empty string when "reason" is absent, so the failure toast
                // can be empty.
                String reason = jsonObject.optString("reason");

                if(success) {

                    // A success reply without "jwt" throws JSONException, which is only logged, so
                    // the user stays on this screen.
                    String jwt = jsonObject.getString("jwt");
                    Logger.info("Trivia", "jwt received");
                    savePreference("jwt", jwt);

                    Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    ToastHelper.showToast(getApplicationContext(), reason);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia",ex.toString());
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Asks the server to send a new code by repeating the register request.
     */
    public class ResendCodeTask
            extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String answer = registerPhone();
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {

            Logger.info("Trivia",result);

            Boolean isError = false;

            try {

                JSONObject jsonObject = new JSONObject(result);
                Boolean success = Boolean.valueOf(jsonObject.getString("success"));
                String reason = jsonObject.optString("reason");

                if(success) {

                    ToastHelper.showToast(getApplicationContext(), "Please wait for the code");

                    // The views are looked up again because the ones in onCreate are locals of
                    // that method.
                    final TextView countdown = findViewById(R.id.tx_countdown);
                    final Button resendConfirmButton = findViewById(R.id.btresend);

                    resendConfirmButton.setEnabled(false);

                    // Same 59-second countdown as onCreate, keeping resend disabled until it
                    // finishes.
                    new CountDownTimer(59000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            countdown.setText(millisUntilFinished / 1000 + " sekund do przesłania kodu");
                        }

                        public void onFinish() {
                            countdown.setText("");
                            resendConfirmButton.setEnabled(true);
                        }
                    }.start();

                } else {
                    ToastHelper.showToast(getApplicationContext(), reason);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia",ex.toString());
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
