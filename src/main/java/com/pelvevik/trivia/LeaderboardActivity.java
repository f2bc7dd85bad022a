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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity
{
    private RecyclerView.Adapter adapter;
    private ImageView backButton;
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
        getWindow().clearFlags(16);
    }

    private void blockTouches()
    {
        getWindow().setFlags(16, 16);
    }

    /**
     * This blocks on the network, and handleResponse calls it on the UI thread. The URL must be
     * https, because the connection is cast to HttpsURLConnection. An IOException gives null, as
     * does data BitmapFactory cannot decode.
     */
    public static Bitmap downloadBitmap(String s)
    {
        Bitmap bitmap;
        try
        {
            Log.e("src", s);
            HttpsURLConnection httpsurlconnection = (HttpsURLConnection)(new URL(s)).openConnection();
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
     * The three filter indices are appended straight after showRank, then the country code and
     * phone, then a timestamp. With spins "0","1","0", code "48" and phone "123" the URL is
     * showRank010/48123/ followed by the timestamp. Each spinner has two items, so every index is
     * one digit.
     */
    public String fetchLeaderboard()
    {
        String s = getPreference("countrycode");
        String s1 = getPreference("phonenumber");
        String s2 = getPreference("spin1");
        String s3 = getPreference("spin2");
        String s4 = getPreference("spin3");
        String s5 = DateUtils.currentTimestamp();
        String s6 = getPreference("jwt");
        String url = (new StringBuilder()).append("https://quizhost.example/api/v3/showRank").append(s2).append(s3).append(s4).append("/").append(s).append(s1).append("/").append(s5).toString();
        WebRequest webrequest = new WebRequest();
        String s7 = webrequest.get(url, s6);
        Logger.info("Trivia", (new StringBuilder()).append("WebRequest leaderboard: ").append(url).toString());
        return s7;
    }

    public String getPreference(String s)
    {
        return getSharedPreferences(Constants.prefsName, 0).getString(s, "");
    }

    public void savePreference(String s, String s1)
    {
        SharedPreferences.Editor editor = getSharedPreferences(Constants.prefsName, 0).edit();
        editor.putString(s, s1);
        editor.apply();
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_leaderboard);
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().addFlags(128);
        backButton = (ImageView)findViewById(R.id.btnback);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view)
            {
                finish();
            }

        });
        entries = new ArrayList<LeaderboardEntry>();
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // 0x100000 is DRAWING_CACHE_QUALITY_HIGH.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(0x100000);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        (new LoadLeaderboardTask(this)).execute(new Void[0]);
        // Filters go back to the first item on every creation, which matches each spinner's
        // starting selection.
        savePreference("spin1", "0");
        savePreference("spin2", "0");
        savePreference("spin3", "0");
        scopeSpinner = (Spinner)findViewById(R.id.spinner1);
        metricSpinner = (Spinner)findViewById(R.id.spinner2);
        rangeSpinner = (Spinner)findViewById(R.id.spinner3);
        ArrayList arraylist = new ArrayList();
        arraylist.add("Indywidualne");
        arraylist.add("Uczelnia");
        ArrayList arraylist1 = new ArrayList();
        arraylist1.add("Pytania");
        arraylist1.add("Pieniadze");
        ArrayList arraylist2 = new ArrayList();
        arraylist2.add("W tym tygodniu");
        arraylist2.add("Od poczatku");
        // 8 is GONE. The spinner is hidden, but its index is still the first digit of the showRank
        // path.
        scopeSpinner.setVisibility(8);
        ArrayAdapter arrayadapter = new ArrayAdapter(this, R.layout.spinner_item, arraylist);
        arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scopeSpinner.setAdapter(arrayadapter);
        arrayadapter = new ArrayAdapter(this, R.layout.spinner_item, arraylist1);
        arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        metricSpinner.setAdapter(arrayadapter);
        arrayadapter = new ArrayAdapter(this, R.layout.spinner_item, arraylist2);
        arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rangeSpinner.setAdapter(arrayadapter);
        // A Spinner normally reports its starting selection once after layout, so each listener
        // can start another load on startup.
        scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView adapterview, View view, int i, long l)
            {
                Logger.info("Trivia", (new StringBuilder()).append("selected: ").append(i).toString());
                // The index must be saved before the task starts, because fetchLeaderboard reads
                // it back from preferences.
                savePreference("spin1", (new StringBuilder()).append("").append(i).toString());
                (new LoadLeaderboardTask(LeaderboardActivity.this)).execute(new Void[0]);
            }

            public void onNothingSelected(AdapterView adapterview)
            {
            }

        });
        metricSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView adapterview, View view, int i, long l)
            {
                Logger.info("Trivia", (new StringBuilder()).append("selected: ").append(i).toString());
                savePreference("spin2", (new StringBuilder()).append("").append(i).toString());
                (new LoadLeaderboardTask(LeaderboardActivity.this)).execute(new Void[0]);
            }

            public void onNothingSelected(AdapterView adapterview)
            {
            }

        });
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView adapterview, View view, int i, long l)
            {
                Logger.info("Trivia", (new StringBuilder()).append("selected: ").append(i).toString());
                savePreference("spin3", (new StringBuilder()).append("").append(i).toString());
                (new LoadLeaderboardTask(LeaderboardActivity.this)).execute(new Void[0]);
            }

            public void onNothingSelected(AdapterView adapterview)
            {
            }

        });
        usernameView = (TextView)findViewById(R.id.username);
        moneyView = (TextView)findViewById(R.id.money);
        rankView = (TextView)findViewById(R.id.n);
        profileImage = (ImageView)findViewById(R.id.profilepic);
        trophyImage = (ImageView)findViewById(R.id.trophy);
    }

    /**
     * Each run shows its own progress dialog and blocks touches; the result replaces the whole
     * list and adapter.
     */
    public class LoadLeaderboardTask extends AsyncTask
    {

        private Context context;
        private ProgressDialog progressDialog;

        protected String fetchInBackground(Void avoid[])
        {
            return fetchLeaderboard();
        }

        protected void handleProgress(Void avoid[])
        {
            super.onProgressUpdate(avoid);
        }

        /**
         * Runs on the UI thread, and the avatar downloads below happen here too.
         */
        protected void handleResponse(String s)
        {
            int i = 0;
            Logger.info("Trivia", s);
            Boolean boolean1 = Boolean.valueOf(false);
            try
            {
                JSONObject jsonobject = new JSONObject(s);
                boolean1 = Boolean.valueOf(jsonobject.getString("success"));
                // A new list is built for every response, so rows never pile up across filter
                // changes.
                entries = new ArrayList<LeaderboardEntry>();
                if (boolean1.booleanValue())
                {
                    JSONArray jsonarray = jsonobject.getJSONArray("data");
                    JSONObject mydata = jsonobject.getJSONObject("mydata");
                    Logger.info("Trivia", jsonarray.toString());
                    new HashMap();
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
                    // An empty img falls back to the blank avatar URL.
                    if (!img.equals(""))
                    {
                        profileImage.setImageBitmap(downloadBitmap(img));
                    } else
                    {
                        profileImage.setImageBitmap(downloadBitmap("https://quizhost.example/images/blank_avatar.png"));
                    }
                    // "--" means no rank. Any other value must parse as an int, and a
                    // NumberFormatException is not caught by the JSON handler below.
                    if (!rank.equals("--"))
                    {
                        int position = Integer.parseInt(rank);
                        // only the first three places get a trophy
                        if (position > 3)
                        {
                            trophyImage.setVisibility(4);
                        } else
                        {
                            trophyImage.setVisibility(0);
                            rankView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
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
                        trophyImage.setVisibility(4);
                    }
                } else
                {
                    // On failure the list shows a single placeholder row, and the own-rank fields
                    // show "..." with the bundled blank avatar.
                    entries.add(new LeaderboardEntry("", "-- Brak danych --", "", ""));
                    usernameView.setText("...");
                    moneyView.setText("...");
                    rankView.setText("...");
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_avatar);
                    profileImage.setImageBitmap(bitmap);
                    trophyImage.setVisibility(4);
                }
                adapter = new LeaderAdapter(entries, getApplicationContext());
                recyclerView.setAdapter(adapter);
                // The dialog is dismissed and touches restored in both the success and the
                // JSON-error paths.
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
         * Touches are blocked before the dialog appears and stay blocked until handleResponse
         * finishes.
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

        /**
         * The context given here builds the dialog and supplies the colours and resources used in
         * handleResponse.
         */
        LoadLeaderboardTask(Context context1)
        {
            progressDialog = null;
            context = null;
            context = context1;
        }

    }

}
