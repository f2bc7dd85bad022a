/*
 * Shows a small dialog-sized window whose close button finishes the activity.
 */
package com.pelvevik.trivia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

//Popup that display message that TV is experiencing technical difficulties - no functionality
public class TechDifficultiesActivity extends AppCompatActivity {
    private ImageView closeButton;

//Initialize views and establish functionality on click
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_difficulties);
        // StrictMode is loosened to allow every operation on the main thread; the check passes on
        // any API level above 8.
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Keeps the display awake while the popup is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window to 80% of screen width and 30% of height, truncated to whole pixels.
        // For example, a 1080 x 1920 screen gives 864 x 576.
        getWindow().setLayout((int) (width * 0.8), (int) (height * 0.3));
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton = findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
