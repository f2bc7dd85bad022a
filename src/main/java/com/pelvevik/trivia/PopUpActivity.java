/*
 * Shows the activity_pop_up layout in a transparent window that keeps the screen on, and has no
 * other behaviour.
 */
package com.pelvevik.trivia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public class PopUpActivity extends AppCompatActivity
{
        @Override
        protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_up);

        // StrictMode exists from API 9, and permitAll lifts every main-thread restriction.
        if(Build.VERSION.SDK_INT>8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
           getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Logger.info("Trivia", "popup activity");

    }

}
