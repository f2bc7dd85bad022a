package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Displays a list of quiz winners
public class WinnerActivity extends AppCompatActivity {
    //Instance variables
    private ImageView closeButton;
    private List<LeaderboardEntry> winners;
    private RecyclerView winnersList;
    private RecyclerView.Adapter adapter;

    //Blocks and unblocks user touches throughout quiz
    private void blockTouches() {
        // While this flag is set the window receives no touch events; only unblockTouches clears
        // it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void unblockTouches() {
        // clear FLAG_NOT_TOUCHABLE
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    //Retrieve user credentials
    public String getPref(String key) {
        SharedPreferences prefs = getSharedPreferences(
                Constants.prefsName, MODE_PRIVATE);

        // A missing key yields an empty string, so an unsaved quiz id leaves the last URL segment
        // empty.
        String value = prefs.getString(key, "");

        return  value;
    }

    //Retrieve a list of winners from the past
    public String fetchWinners() {
        //Retrieve quiz id and jwt from user credentials stored in memory
        String quizId = getPref("quizIDSession");
        String jwt = getPref("jwt");

        //Make API request
        WebRequest webreq = new WebRequest();
        // The request runs on the calling thread; it is called from LeaderboardTask.doInBackground
        // so the UI thread is not held up.
        String response = webreq.get("https://triviaserver.example/api/v3/showTheWinners/"+quizId, jwt);
        Logger.info("Trivia", "WebRequest: "+response);

        return  response;
    }

//Initialize views and establish functionality on click
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winner);
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 80% of width by 65% of height; on 1080x1920 that is 864x1248.
        getWindow().setLayout((int) (width * 0.8), (int) (height * .65));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton = findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Starts empty; parseWinners appends to this list and hands it to the adapter.
        winners = new ArrayList<LeaderboardEntry>();

        //Create a scrollable list to display winners
        winnersList = findViewById(R.id.recyclerView);
        // Item changes will not resize the RecyclerView itself.
        winnersList.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views bound, so they come back without rebinding.
        winnersList.setItemViewCacheSize(20);
        winnersList.setDrawingCacheEnabled(true);
        winnersList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(WinnerActivity.this);
        winnersList.setLayoutManager(layoutManager);

        //Trigger call to retrieve winners
        new LeaderboardTask(WinnerActivity.this).execute();
    }

    //Create background process to retrieve winners
    public class LeaderboardTask extends AsyncTask<Void, Void, String> {
        //Setup variables
        private ProgressDialog progressDialog = null;
        private Context context = null;

        //Keep the context used for the progress spinner
        LeaderboardTask(Context context) {
            // The progress dialog is shown with this context, so it must be able to host a window,
            // as the activity passed in onCreate does.
            this.context = context;
        }

        @Override
        //Background process: initiate API call
        protected String doInBackground(Void... params) {
            String response = fetchWinners();

            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        //Receive response from API call
        protected void onPostExecute(String response) {
            // Runs on the UI thread, so parseWinners may touch views and the dialog.
            parseWinners(response);
        }

        //Set up progress spinner and start background process
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Touches stay blocked until parseWinners reaches its last line; a failure before that
            // leaves them blocked.
            blockTouches();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        protected void parseWinners(String response) {
            Logger.info("Trivia", response);

            Boolean exit = false;
            try {
                JSONObject jObject = new JSONObject(response);

                // "success" is read as text; only "true" in any case counts, and a JSON boolean
                // true also reads as "true". A missing key throws.
                Boolean success = Boolean.valueOf(jObject.getString("success"));
                if (success) {
                    //Extract success criteria and response data
                    JSONArray data = jObject.getJSONArray("data");
                    Logger.info("Trivia", data.toString());

                    HashMap<String, String > countryCodes = new HashMap<String, String>();

                    //Add each winner to the winner list
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);

                        // Every item needs n, username, img and money; one missing key ends the
                        // loop and skips attaching the adapter, though earlier items stay in
                        // winners.
                        String rank = item.getString("n");
                        String username = item.getString("username");
                        String avatarUrl = item.getString("img");
                        String money = item.getString("money");

                        Logger.info("Trivia", "winner: "+username);

                        winners.add(new LeaderboardEntry(rank, username, avatarUrl, money));
                    }
                }

                //Set up and connect to scrollable list view
                adapter = new LeaderAdapter(winners, getApplicationContext());
                winnersList.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
            }

            //hide progress spinner and unblock user touches upon completion
            progressDialog.dismiss();
            unblockTouches();
        }
    }

}
