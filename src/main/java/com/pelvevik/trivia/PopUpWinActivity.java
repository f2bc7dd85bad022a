/*
 * Shows the win layout in a transparent window at 80% of the screen width and 65% of its height,
 * with the screen kept on. A five-second CountDownTimer records the remaining whole seconds on
 * each tick, and the window closes at the end only if the last recorded value was "0".
 */
package com.pelvevik.trivia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class PopUpWinActivity extends AppCompatActivity {

    CountDownTimer finishTimer;
    /**
     * Holds the remaining seconds as text, written on each tick and checked once in onFinish.
     */
    String countdownText;


    private void startFinishTimer(int timeDuration) {

        finishTimer = new CountDownTimer(timeDuration * 1000, 100) {
            public void onTick(long millisUntilFinished) {
                // Truncating division: 4300 ms left records "4", and anything under 1000 ms
                // records "0".
                long seconds=millisUntilFinished/1000;
                String timeLeft;
                timeLeft=""+seconds;
                countdownText=timeLeft;

            }

            public void onFinish() {
                // If the last tick came with a second or more remaining, the popup stays open.
                if (countdownText.equals("0")){
                    countdownText="STOP";
                    finish();
                    Logger.info("Trivia", "finishing popup");
                }
            }
        }.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_up_win);

        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        double reduce=0.8;

        int xreduced= (int)(width*reduce);
        int yreduced= (int)(height*0.65);

        getWindow().setLayout(xreduced,yreduced);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        startFinishTimer(5);

    }

}
