/*
 * Shows an update notice in a small floating window that closes itself. onCreate sizes the window
 * to a fraction of the screen on a transparent background. It fills the text from the shared
 * preference "textupdate", makes the close icon call finish, and then starts a 15-second countdown
 * whose onFinish also calls finish.
 */
package com.pelvevik.trivia;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class PopupUpdateAppActivity extends AppCompatActivity {

    CountDownTimer countDownTimer;
    TextView pleaseUpdateText;

    private void startCountdown(int seconds)
    {
        // The duration is seconds*1000 milliseconds with a tick every 100 ms, so
        // startCountdown(15) runs for 15000 ms before onFinish closes the popup.
        countDownTimer = new CountDownTimer(seconds*1000, 100) {
            public void onTick(long millisUntilFinished) {
                String stringFormat = millisUntilFinished/1000+"";
            }

            public void onFinish() {
                finish();
                Logger.info("Trivia", "finishing popup");
            }
        }.start();
    }

    public String loadPref(String prefname) {
        SharedPreferences pref = getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
        // A missing key yields the empty string, so the notice shows blank rather than failing.
        String pref_value = pref.getString(prefname, "");
        return pref_value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_update_app);

        // ThreadPolicy exists from API 9 on, hence the version check; permitAll turns off
        // StrictMode's thread checks for the main thread.
        if (Build.VERSION.SDK_INT > 8) {
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The window takes 80% of the screen width and 20% of its height, e.g. 1080x1920 pixels
        // gives (int)864.0 by (int)384.0.
        this.getWindow().setLayout((int)(width*.8),(int)(height*.2));
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView back = findViewById(R.id.imgClose);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        String textupdate = loadPref("textupdate");
        pleaseUpdateText = findViewById(R.id.tv_pleaseupdate);
        pleaseUpdateText.setText(textupdate);

        startCountdown(15);
    }
}
