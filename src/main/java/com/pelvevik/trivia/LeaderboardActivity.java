/*
 * A leaderboard screen that lists ranked players and the user's own rank, money, avatar and
 * trophy. Three spinners choose the listing; each choice is saved as a digit in shared preferences
 * and starts a LoadLeaderboardTask, whose worker thread builds the showRank URL from those digits
 * and the user's phone number. On the UI thread handleResponse rebuilds entries, swaps in a new
 * LeaderAdapter, downloads the avatar and sets the trophy, then dismisses its progress dialog and
 * re-enables the touches that onPreExecute blocked.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity
{
    /**
     * Replaced with a new LeaderAdapter on every parsed response rather than updated in place.
     */
    private RecyclerView.Adapter adapter;
    private ImageView backButton;
    /**
     * Rebuilt from scratch by each handleResponse before any row is parsed.
     */
    private List<LeaderboardEntry> entries;
    private TextView moneyView;
    private ImageView profileImage;
    private TextView rankView;
    private RecyclerView recyclerView;
    private Spinner scopeSpinner;
    private Spinner metricSpinner;
    private Spinner rangeSpinner;
    private ImageView trophyImage;
    private TextView usernameView;

    public LeaderboardActivity()
    {
    }

    private void allowTouches()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void blockTouches()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Downloads and decodes an image synchronously on the calling thread. The URL must be https,
     * because the connection is cast to HttpsURLConnection and only IOException is caught; a
     * failed request gives null, and so does data BitmapFactory cannot decode.
     */
    public static Bitmap downloadBitmap(String url)
    {
        Bitmap bitmap;
        try
        {
            Log.e("src", url);
            HttpsURLConnection httpsurlconnection = (HttpsURLConnection)(new URL(url)).openConnection();
            httpsurlconnection.setDoInput(true);
            httpsurlconnection.connect();
            bitmap = BitmapFactory.decodeStream(httpsurlconnection.getInputStream());
            httpsurlconnection.disconnect();
            Log.e("Bitmap", "returned");
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            Log.e("Exception", ioexception.getMessage());
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Runs on the task's worker thread. The three saved spinner positions are appended as digits,
     * so scope 0, metric 1 and range 0 with user 48123 give showRank010/48123/ followed by the
     * current timestamp; an unset position contributes nothing, since getPreference returns an
     * empty string.
     */
    public String fetchLeaderboard()
    {
        String countryCode = getPreference("countrycode");
        String phoneNumber = getPreference("phonenumber");
        String scopeIndex = getPreference("spin1");
        String metricIndex = getPreference("spin2");
        String rangeIndex = getPreference("spin3");
        String timestamp = DateUtils.currentTimestamp();
        String jwt = getPreference("jwt");
        String url = (new StringBuilder()).append("https://quizhost.example/api/v3/showRank").append(scopeIndex).append(metricIndex).append(rangeIndex).append("/").append(countryCode).append(phoneNumber).append("/").append(timestamp).toString();
        WebRequest webreq = new WebRequest();
        String response = webreq.get(url, jwt);
        Logger.info("Trivia", (new StringBuilder()).append("WebRequest leaderboard: ").append(url).toString());
        return response;
    }

    public String getPreference(String key)
    {
        return getSharedPreferences(Constants.prefsName, MODE_PRIVATE).getString(key, "");
    }

    /**
     * apply() changes the in-memory values at once, so a task started right afterwards sees the
     * new digit before it reaches disk.
     */
    public void savePreference(String key, String value)
    {
        SharedPreferences.Editor editor = getSharedPreferences(Constants.prefsName, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_leaderboard);
        if (Build.VERSION.SDK_INT > 8)
        {
            // Permits every operation on the UI thread, which handleResponse relies on when it
            // downloads the avatar there.
            StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        backButton = findViewById(R.id.btnback);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view)
            {
                finish();
            }

        });
        entries = new ArrayList<LeaderboardEntry>();
        recyclerView = findViewById(R.id.recyclerView);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // and up to 20 off-screen item views are kept before recycling.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        (new LoadLeaderboardTask(this)).execute(new Void[0]);
        // Each visit starts from index 0 on all three lists, matching the spinners' initial
        // selections.
        savePreference("spin1", "0");
        savePreference("spin2", "0");
        savePreference("spin3", "0");
        scopeSpinner = findViewById(R.id.spinner1);
        metricSpinner = findViewById(R.id.spinner2);
        rangeSpinner = findViewById(R.id.spinner3);
        ArrayList scopeItems = new ArrayList();
        scopeItems.add("Indywidualne");
        scopeItems.add("Uczelnia");
        ArrayList metricItems = new ArrayList();
        metricItems.add("Pytania");
        metricItems.add("Pieniadze");
        ArrayList rangeItems = new ArrayList();
        rangeItems.add("W tym tygodniu");
        rangeItems.add("Od poczatku");
        // The spinner is hidden, but its index is still the first digit of the showRank
        // path.
        scopeSpinner.setVisibility(View.GONE);
        // All three spinners show their items with the app's spinner_item layout and the
        // platform's dropdown layout.
        ArrayAdapter arrayadapter = new ArrayAdapter(this, R.layout.spinner_item, scopeItems);
        arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scopeSpinner.setAdapter(arrayadapter);
        arrayadapter = new ArrayAdapter(this, R.layout.spinner_item, metricItems);
        arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        metricSpinner.setAdapter(arrayadapter);
        arrayadapter = new ArrayAdapter(this, R.layout.spinner_item, rangeItems);
        arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rangeSpinner.setAdapter(arrayadapter);
        scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView adapterview, View view, int position, long id)
            {
                Logger.info("Trivia", (new StringBuilder()).append("selected: ").append(position).toString());
                // The position becomes the saved first digit, then a new task reloads with it;
                // each selection therefore shows its own progress dialog.
                savePreference("spin1", (new StringBuilder()).append("").append(position).toString());
                (new LoadLeaderboardTask(LeaderboardActivity.this)).execute(new Void[0]);
            }

            public void onNothingSelected(AdapterView adapterview)
            {
            }

        });
        metricSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView adapterview, View view, int position, long id)
            {
                Logger.info("Trivia", (new StringBuilder()).append("selected: ").append(position).toString());
                // Same pattern for the metric digit, the second one in the showRank path.
                savePreference("spin2", (new StringBuilder()).append("").append(position).toString());
                (new LoadLeaderboardTask(LeaderboardActivity.this)).execute(new Void[0]);
            }

            public void onNothingSelected(AdapterView adapterview)
            {
            }

        });
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView adapterview, View view, int position, long id)
            {
                Logger.info("Trivia", (new StringBuilder()).append("selected: ").append(position).toString());
                // Same pattern for the range digit, the third one in the path.
                savePreference("spin3", (new StringBuilder()).append("").append(position).toString());
                (new LoadLeaderboardTask(LeaderboardActivity.this)).execute(new Void[0]);
            }

            public void onNothingSelected(AdapterView adapterview)
            {
            }

        });
        // These header views are bound after the first task starts; its onPostExecute runs on the
        // main thread only after onCreate returns, so they are set before handleResponse uses
        // them.
        usernameView = findViewById(R.id.username);
        moneyView = findViewById(R.id.money);
        rankView = findViewById(R.id.n);
        profileImage = findViewById(R.id.profilepic);
        trophyImage = findViewById(R.id.trophy);
    }

    /**
     * Each instance runs one request: onPreExecute and handleResponse run on the UI thread,
     * fetchInBackground on a worker.
     */
    public class LoadLeaderboardTask extends AsyncTask
    {

        private Context context;
        private ProgressDialog progressDialog;

        protected String fetchInBackground(Void avoid[])
        {
            return fetchLeaderboard();
        }

        /**
         * Forwards to AsyncTask's own onProgressUpdate, which does nothing by itself.
         */
        protected void handleProgress(Void avoid[])
        {
            super.onProgressUpdate(avoid);
        }

        protected void handleResponse(String response)
        {
            int i = 0;
            Logger.info("Trivia", response);
            Boolean success = Boolean.valueOf(false);
            try
            {
                // success is parsed from a string; only "true" in any case counts, and anything
                // else takes the placeholder branch.
                JSONObject jsonobject = new JSONObject(response);
                success = Boolean.valueOf(jsonobject.getString("success"));
                entries = new ArrayList<LeaderboardEntry>();
                if (success.booleanValue())
                {
                    JSONArray jsonarray = jsonobject.getJSONArray("data");
                    JSONObject mydata = jsonobject.getJSONObject("mydata");
                    Logger.info("Trivia", jsonarray.toString());
                    // Each row needs n, username, img and tmoney; one missing key sends the whole
                    // response to the catch block, which leaves the previous adapter in place.
                    for (; i < jsonarray.length(); i++)
                    {
                        JSONObject item = jsonarray.getJSONObject(i);
                        String rank = item.getString("n");
                        String username = item.getString("username");
                        String img = item.getString("img");
                        String tmoney = item.getString("tmoney");
                        entries.add(new LeaderboardEntry(rank, username, img, tmoney));
                    }

                    Logger.info("Trivia", (new StringBuilder()).append("mydata").append(mydata.toString()).toString());
                    String username = mydata.getString("username");
                    String tmoney = mydata.getString("tmoney");
                    String rank = mydata.getString("n");
                    String img = mydata.getString("img");
                    usernameView.setText(username);
                    moneyView.setText(tmoney);
                    rankView.setText(rank);
                    com.c.a.a.a_2.a();
                    // An empty img falls back to the hosted blank avatar, which is still fetched
                    // over the network.
                    if (!img.equals(""))
                    {
                        profileImage.setImageBitmap(downloadBitmap(img));
                    } else
                    {
                        profileImage.setImageBitmap(downloadBitmap("https://quizhost.example/images/blank_avatar.png"));
                    }
                    // "--" means the user has no rank and hides the trophy; any other value must
                    // be an integer, because parseInt throws NumberFormatException, which the
                    // JSONException handler does not catch.
                    if (!rank.equals("--"))
                    {
                        int position = Integer.parseInt(rank);
                        // only the first three places get a trophy
                        if (position > 3)
                        {
                            trophyImage.setVisibility(View.INVISIBLE);
                        } else
                        {
                            trophyImage.setVisibility(View.VISIBLE);
                            rankView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                            // Rank 2, for example, shows the trophy view with trophy2 and white
                            // rank text.
                            if (position == 1)
                            {
                                trophyImage.setImageResource(R.drawable.trophy);
                            } else
                            if (position == 2)
                            {
                                trophyImage.setImageResource(R.drawable.trophy2);
                            } else
                            if (position == 3)
                            {
                                trophyImage.setImageResource(R.drawable.trophy3);
                            }
                        }
                    } else
                    {
                        trophyImage.setVisibility(View.INVISIBLE);
                    }
                } else
                {
                    // A failed response shows one placeholder row, dots in the header and the
                    // bundled blank avatar, with no network call.
                    entries.add(new LeaderboardEntry("", "-- Brak danych --", "", ""));
                    usernameView.setText("...");
                    moneyView.setText("...");
                    rankView.setText("...");
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_avatar);
                    profileImage.setImageBitmap(bitmap);
                    trophyImage.setVisibility(View.INVISIBLE);
                }
                // A new adapter over the list just built, using the application context.
                adapter = new LeaderAdapter(entries, getApplicationContext());
                recyclerView.setAdapter(adapter);
                // Reached only when the success or failure branch has finished; the catch block
                // repeats these two calls so a JSON error also closes the dialog.
                progressDialog.dismiss();
                allowTouches();
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
                Logger.info("Trivia", jsonexception.toString());
                progressDialog.dismiss();
                allowTouches();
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

        /**
         * Blocks touches and shows a dialog built on the activity passed in, since a dialog needs
         * an activity window.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            blockTouches();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        protected void onProgressUpdate(Object aobj[])
        {
            handleProgress((Void[])aobj);
        }

        LoadLeaderboardTask(Context ctx)
        {
            progressDialog = null;
            context = null;
            context = ctx;
        }

    }

}
