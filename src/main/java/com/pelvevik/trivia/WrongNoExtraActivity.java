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
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

//Pop up that displays if user no longer has extra lives and wrongly answered current question
public class WrongNoExtraActivity extends AppCompatActivity {
    //Instance variables
    CountDownTimer countDownTimer;
    private String phoneNumber;
    private String countryCode;
    private String quizId;

    //Set up a countdown to close the pop up window after the given number of seconds
    private void startCountdown(int seconds) {
        // Total time is seconds * 1000 ms with a tick every 100 ms; startCountdown(5) gives 5000
        // ms and about 50 ticks.
        countDownTimer = new CountDownTimer(seconds * 1000, 100) {
            //Close pop up on timer expiration
            public void onFinish() {
                finish();
                Logger.info("Trivia", "finishing popup");
            }

            public void onTick(long millisUntilFinished) {
                String msg = millisUntilFinished / 1000 +"";
            }
        }.start();
    }

    //Retrieve user answer status from local memory
    public String getPref(String key) {
        SharedPreferences prefs = getSharedPreferences(
                Constants.prefsName, MODE_PRIVATE);

        String value = prefs.getString(key, "");

        return  value;
    }

    //Retrieve user status, whether user answered correctly or wrongly to a question
    public String fetchAnswerStatus() {
        String jwt = getPref("jwt");

        //Make API request
        WebRequest webreq = new WebRequest();
        // Country code and phone number are joined with no separator into one path segment,
        // followed by the quiz id; missing prefs leave empty segments.
        String response = webreq.get("https://triviaserver.example/api/v3/correctlyAnswered/"+countryCode+phoneNumber+"/"+quizId, jwt);
        Logger.info("Trivia", "QuizStatus WebRequest: "+response);

        return  response;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_no_extra);

        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //Retrieve user credentials from local memory
        phoneNumber = getPref("phonenumber");
        countryCode = getPref("countrycode");

        quizId = getPref("quizIDSession");

        //Trigger a call to retrieve user answer status
        new AnswerStatusTask().execute();

//Initialize pop up and establish functionality after user makes a decision
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 80% of width by 65% of height; on 1080x1920 that is 864x1248.
        getWindow().setLayout((int) (width * 0.8), (int) (height * .65));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView closeButton = findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The popup closes itself after 5 seconds whether or not the status has arrived; the close
        // button can end it sooner.
        startCountdown(5);
    }

    //Create background process to perform API call
    public class AnswerStatusTask extends AsyncTask<Void, Void, String> {
        @Override
        //Background process: initiate API call
        protected String doInBackground(Void... params) {
            String response = fetchAnswerStatus();

            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        //Handle API call response
        protected void onPostExecute(String response) {
            showStatus(response);
        }

        @Override
        //Start background process
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void showStatus(String response) {
            Logger.info("Trivia", response);

            Boolean exit = false;
            try {
                JSONObject jObject = new JSONObject(response);

                // Only "true" in any case counts as success; a missing key throws and no text is
                // shown.
                Boolean success = Boolean.valueOf(jObject.getString("success"));

                // "data" is read as text and parsed again, so it is accepted either as a nested
                // object or as a string holding JSON. It is parsed before the success check, so a
                // missing "data" throws even on failure.
                JSONObject data = new JSONObject(jObject.getString("data"));

                if (success) {
                    //Display number of questions user answered correctly
                    String correct = data.getString("correct");
                    String total = data.getString("total");
                    // The counts are inserted exactly as the server sent them.
                    String msg =  "Odpowiedziałeś poprawnie na "+correct+" z "+total+" pytań";

                    TextView tv = findViewById(R.id.tv_pleaseupdate);
                    tv.setText(msg);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
            }
        }
    }
}
