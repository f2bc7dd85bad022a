/*
 * Loads a list from the checkChar endpoint with the stored jwt as soon as the screen is created,
 * inside UniversityLoadTask, and shows a progress dialog until the reply has been handled. On a
 * successful reply it logs the "univ" value of each array element; nothing is written to the
 * layout. The request itself runs on the task's worker thread through fetchUniversities, and
 * parsing happens on the main thread.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityScroll extends AppCompatActivity {

    public String getPref(String prefname) {
        SharedPreferences settings;
        String value;
        settings = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        value = settings.getString(prefname, "");	// access shared value
        return value; // return stored value
    }

    /**
     * Runs on the worker thread; getPref returns "" when no jwt is stored, so the request is then
     * sent with an empty token.
     */
    public String fetchUniversities() {
        String jwt = getPref("jwt");
        WebRequest surveyWebReq = new WebRequest();
        String serverResponse = surveyWebReq.get("https://api.quiz.example/api/v3/checkChar", jwt);
        Logger.info("Trivia", "WebRequest: https://api.quiz.example/api/v3/checkChar " + serverResponse);

        return serverResponse;
    }

    /**
     * The context is kept for building the dialog in onPreExecute; the dialog is dismissed after
     * parsing, outside the try, so it closes on both a valid and an unparsable reply.
     */
    public class UniversityLoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        UniversityLoadTask(Context context)
        {
            this.context = context;
        }
        @Override
        protected String doInBackground(Void... param) {
            return fetchUniversities();
        }

        @Override
        protected void onPostExecute(String response) {
            Logger.info("Trivia", "progress 4 " + response);

            Boolean success=false;
            String reason;
            try {
                JSONObject json = new JSONObject(response);
                // A reply with success "true" must carry a "data" array of objects each holding
                // "univ"; a missing key throws JSONException, ends the loop early, and falls
                // through to the dismiss below.
                success = Boolean.valueOf(json.getString("success")) ;
                if(success) {
                    JSONArray jsonArray = json.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Logger.info("Trivia", "univ: " + jsonObject.getString("univ"));
                    }
                } else {
                    reason = json.getString("reason");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... param) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_scroll);
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        new MainActivityScroll.UniversityLoadTask(this).execute();

    }
}
