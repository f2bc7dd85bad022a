/*
 * Shows one content page fetched from the server. onCreate starts PageDetailLoader, which blocks
 * touches and shows a progress dialog. It then calls fetchPageDetail on a background thread, using
 * the pageDetailID and jwt stored in shared preferences. Back on the UI thread it parses the JSON
 * reply and either fills the title and WebView or toasts the server's reason. The dialog and touch
 * block are lifted after either a parsed reply or a JSONException.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PageDetailActivity
        extends android.support.v7.app.AppCompatActivity {

    ImageView backButton;
    TextView titleText;
    WebView contentWebView;

    // Blocks touch input on the window while the page is loading.
    private void blockTouches(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void unblockTouches(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Returns an empty string for an absent key, so a missing pageDetailID requests the URL ending
     * in "/page/".
     */
    public String getPreference(String key)
    {
        SharedPreferences prefs = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        String result = prefs.getString(key,"");
        return result;
    }

    /**
     * Blocking network call that returns the raw reply from WebRequest.get; it is run from
     * doInBackground, off the UI thread.
     */
    public  String fetchPageDetail(){

        String returnValue =  "";

        String pageId = getPreference("pageDetailID");
        String jwt = getPreference("jwt");
        WebRequest webreq = new WebRequest();
        String webResult = webreq.get("https://quizapp.example/api/v3/page/" + pageId, jwt);
        Logger.info("Trivia", "WebRequest: https://quizapp.example/api/v3/page/" + pageId + " -->" + webResult);
        returnValue = webResult;

        return returnValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_detail);

        // Relaxes the main thread's StrictMode policy so disk and network access there is not
        // flagged.
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        backButton = findViewById(R.id.imgback);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        PageDetailLoader loader = new PageDetailLoader(PageDetailActivity.this);
        loader.execute();

    }

    public class PageDetailLoader
            extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        private Context context = null;

        PageDetailLoader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // FLAG_NOT_TOUCHABLE makes the window ignore touches until onPostExecute calls
            // unblockTouches.
            blockTouches();
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String answer = fetchPageDetail();
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {

            Logger.info("Trivia","progress 4 " + result);

            Boolean isError = false;

            try {
                JSONObject jsonObject = new JSONObject(result);
                // success is read as a string and parsed with Boolean.valueOf, so only "true" in
                // any letter case counts. A JSON true becomes "true", while "1" or "yes" takes the
                // failure branch.
                Boolean success = Boolean.valueOf(jsonObject.getString("success"));

                if(success){

                    // Re-parsing the getString result works whether "data" is a nested object or a
                    // JSON-encoded string.
                    JSONObject dataObj = new JSONObject(jsonObject.getString("data"));

                    String pageTitle = dataObj.getString("title");
                    String pageDescription = dataObj.getString("description");

                    titleText = findViewById(R.id.topText);
                    titleText.setText(pageTitle);

                    contentWebView= findViewById(R.id.webView);
                    contentWebView.getSettings().setJavaScriptEnabled(false);
                    // The description is rendered as HTML with JavaScript off and an empty base
                    // URL.
                    contentWebView.loadDataWithBaseURL("", pageDescription, "text/html", "UTF-8", "");

                } else {
                    // A failure reply without "reason" throws JSONException and shows the
                    // connection-failure toast instead.
                    String reason = jsonObject.getString("reason");
                    ToastHelper.showToast(getApplicationContext(), reason);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia", ex.toString());
                ToastHelper.showToast(getApplicationContext(), getString(R.string.connection_status_conn_fail));
            }

            // Reached after either branch or after a caught JSONException.
            progressDialog.dismiss();
            unblockTouches();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }


}
