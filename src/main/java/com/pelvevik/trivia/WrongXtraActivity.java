package com.pelvevik.trivia;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//Pop up that asks user if wants to use an Extra Life to continue quiz
public class WrongXtraActivity extends AppCompatActivity {
    //Instance variables
    TextView messageView;
    CountDownTimer countDownTimer;

    //Retrieve user credentials from local memory
    public String getPref(String key) {
        SharedPreferences prefs = getSharedPreferences(
                Constants.prefsName, MODE_PRIVATE);

        // A missing key yields an empty string.
        String value = prefs.getString(key, "");

        return  value;
    }

    //Save credentials to local storage
    public void savePref(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(
                Constants.prefsName, MODE_PRIVATE).edit();

        editor.putString(key, value);
        // apply writes to disk in the background, but the new value is visible to getPref at once.
        editor.apply();
    }

    //Define API request - get response to use Extra Life question
    public String useExtraLife() {
        String phonenumber = getPref("phonenumber");
        String countryCode = getPref("countrycode");

        //Pass in user phone number
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        // The server receives country code and number joined into one field.
        postDataParams.put("phonenumber", countryCode+phonenumber);
        Logger.info("Trivia", "phonenumber: ");

        String jwt = getPref("jwt");

        //Make API request
        WebRequest webreq = new WebRequest();
        // Runs on the calling thread; called from UseExtraLifeTask.doInBackground.
        String response = webreq.sendRequest("https://triviaserver.example/api/v3/useExtraLives", 2, postDataParams, jwt);
        Logger.info("Trivia", "WebRequest: "+response);

        return  response;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_xtra);
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //Initialize pop up and establish functionality on click
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 90% of width by 80% of height; on 1080x1920 that is 972x1536.
        getWindow().setLayout((int) (width * 0.9), (int) (height * .8));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView closeButton = findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messageView = findViewById(R.id.tv_pleaseupdate);

        //Set up countdown to close pop up
        countDownTimer = new CountDownTimer(5 * 1000, 100) {
            // After 5 seconds with no tap the popup closes, and no extra life is used.
            public void onFinish() {
                countDownTimer.cancel();
                Logger.info("Trivia", "countdown cancel");
                finish();
            }

            public void onTick(long millisUntilFinished) {
                String msg = "Użyj dodatkowej szansy w "+millisUntilFinished / 1000 +" sekund";
                messageView.setText(msg);
            }
        }.start();

        //Use an extra life when the user taps the button
        Button notNowButton = findViewById(R.id.btnnotnow);
        // The button stays disabled while its request runs, so a second tap sends no other.
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("Trivia", "call use chance func");
                view.setEnabled(false);
                new UseExtraLifeTask().execute();
            }
        });
    }

    //create background process to make API call
    public class UseExtraLifeTask extends AsyncTask<Void, Void, String> {
        @Override
        //Background process: initiate API call
        protected String doInBackground(Void... params) {
            String response = useExtraLife();

            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        //Handle API call response
        protected void onPostExecute(String response) {
            handleResult(response);
        }

        @Override
        //Start background process
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void handleResult(String response) {
            Logger.info("Trivia", response);

            Boolean success = false;
            try {
                JSONObject jObject = new JSONObject(response);

                // Only "true" in any case counts as success.
                success = Boolean.valueOf(jObject.getString("success"));
                // "reason" is required; without it the parse throws, no toast is shown and the
                // popup stays until the timer closes it.
                String reason = jObject.getString("reason");

                //Display success or failure message to user
                ToastHelper.showToast(getApplicationContext(), reason);
                if (success) {
                    //Let the quiz continue with the extra life
                    savePref("canContinue", "1");
                    savePref("useExtraChance", "1");
                }
                // Closes the popup after any parsed response, successful or not.
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
                findViewById(R.id.btnnotnow).setEnabled(true);
            }
        }
    }
}
