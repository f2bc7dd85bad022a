/*
 * Runs the settings screen: profile fields, social and info links, rating and logout. onCreate
 * starts two fetches at once, one for the user's details and one for the university list, each
 * blocking touches behind its own progress dialog. The details fill in the upline and university
 * fields and lock the upline once one is set. The list fills an autocomplete adapter with names
 * and a parallel list of ids. Picking a university or pressing the upline button posts the current
 * field text. Logout clears the login keys in the shared prefs, returns to MainActivity,
 * broadcasts "closeSocket" and, if a Facebook token exists, revokes its permissions before logging
 * out of the SDK.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Its text is read on the worker thread by updateUpline, so the value sent is the one present
     * when the task runs. It is disabled once the server reports an upline or accepts a new one.
     */
    private EditText uplineInput;
    private Button setUplineButton;
    /**
     * Autocomplete field whose text is what updateUniversity posts; onCreate sets it to GONE.
     */
    private AutoCompleteTextView universityInput;
    private ImageView dropdownButton;
    private ArrayAdapter<String> universityAdapter;
    /**
     * Server ids in the same order as the adapter's names, rebuilt by each successful universities
     * fetch; null until the first one.
     */
    private ArrayList<Integer> universityIds;
    /**
     * Rebuilt on each tap of the rate button.
     */
    private Intent rateIntent;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView instagramButton;
    private ImageView aboutButton;
    private ImageView helpButton;
    private ImageView faqButton;
    private ImageView rateButton;
    private TextView termsText;
    private TextView privacyText;
    private TextView rulesText;

    /**
     * Blocks touches on the whole window during a request. It is one flag, not a count: when both
     * startup fetches run, whichever finishes first clears it while the other is still working.
     */
    private void lockTouch() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void unlockTouch() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Returns the empty string for a missing key; the logout handler relies on this to see that
     * the number was cleared.
     */
    public String loadPref(String prefname) {
        SharedPreferences pref = getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
        String pref_value = pref.getString(prefname, "");
        return pref_value;
    }

    /**
     * apply writes to disk later but updates the in-memory values at once, so a loadPref right
     * after returns the new value.
     */
    public void savePref(String prefname, String prefvalue) {
        SharedPreferences pref = getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(prefname, prefvalue);
        editor.apply();
    }

    /**
     * Called on the worker thread; the id is country code and number joined without a separator,
     * and the saved jwt is passed along. The raw body is returned for handleResult to parse.
     */
    public String fetchUserDetails() {
        String countrycode = loadPref("countrycode");
        String phonenumber = loadPref("phonenumber");
        String jwt = loadPref("jwt");
        String jsonstring = "";

        WebRequest webreq = new WebRequest();
        jsonstring = webreq.get("https://trivia.example/api/v3/userDetails/" + countrycode + phonenumber, jwt);
        Logger.info("Trivia", "WebRequest: " + countrycode + phonenumber + jsonstring);
        return jsonstring;
    }

    /**
     * Posts the joined phone number and the upline field text through WebRequest.sendRequest with
     * the saved jwt, and returns the raw reply.
     */
    public String updateUpline() {
        String countrycode = loadPref("countrycode");
        String phonenumber = loadPref("phonenumber");
        String upline = uplineInput.getText().toString();
        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("phonenumber", countrycode + phonenumber);
        postdata.put("upline", upline);
        String jwt = loadPref("jwt");

        String jsonstring = "";

        WebRequest webreq = new WebRequest();
        jsonstring = webreq.sendRequest("https://trivia.example/api/v3/updateUpline", 2, postdata, jwt);
        Logger.info("Trivia", "RegUpline: " + postdata.toString());
        Logger.info("Trivia", jsonstring);
        return jsonstring;
    }

    /**
     * Posts the university field text, which after a dropdown pick is the chosen name; the numeric
     * id from universityIds is not sent.
     */
    public String updateUniversity() {
        String countrycode = loadPref("countrycode");
        String phonenumber = loadPref("phonenumber");
        String university = universityInput.getText().toString();
        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("phonenumber", countrycode + phonenumber);
        postdata.put("university", university);
        String jwt = loadPref("jwt");

        String jsonstring = "";

        WebRequest webreq = new WebRequest();
        jsonstring = webreq.sendRequest("https://trivia.example/api/v3/updateUniversity", 2, postdata, jwt);
        Logger.info("Trivia", "RegUpline: " + postdata.toString());
        Logger.info("Trivia", jsonstring);
        return jsonstring;
    }

    /**
     * Fetches the list that FetchUniversitiesTask turns into the dropdown; only the jwt is sent.
     */
    public String fetchUniversities() {
        String jwt = loadPref("jwt");
        String jsonstring = "";

        WebRequest webreq = new WebRequest();
        jsonstring = webreq.get("https://trivia.example/api/v3/universities", jwt);
        Logger.info("Trivia", "WebRequest univ: " + jsonstring);
        return jsonstring;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // ThreadPolicy needs API 9 or later; permitAll turns off StrictMode's thread checks here.
        if (Build.VERSION.SDK_INT > 8) {
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ImageView back = findViewById(R.id.imgback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        Button logoutButton = findViewById(R.id.btnlogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the login keys in Constants.prefsName; "loggedin" is set to "0" rather
                // than removed.
                savePref("phonenumber", "");
                savePref("countrycode", "");
                savePref("loggedin", "0");
                savePref("jwt", "");

                // savePref used apply, which has already updated the in-memory value, so this
                // reads "" and the branch is taken.
                if (loadPref("phonenumber").equals("")) {
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                // finish only schedules the close, so logout and the broadcast below still run
                // after MainActivity starts.
                logout();
                // Only receivers registered through LocalBroadcastManager in this process for the
                // action "closeSocket" get this.
                Intent closeSocketIntent = new Intent("closeSocket");

                LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(closeSocketIntent);

            }
        });

        // Both fetches start before the views they fill are looked up. onPostExecute is posted to
        // the main thread and so runs after onCreate returns, when these lookups are done.
        new SettingsActivity.FetchUserDetailsTask(SettingsActivity.this).execute();

        uplineInput = findViewById(R.id.et_upline);
        setUplineButton = findViewById(R.id.btnSetUpline);
        setUplineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This task shows no dialog; it only locks touch.
                new SettingsActivity.UpdateUplineTask().execute();
            }
        });

        new SettingsActivity.FetchUniversitiesTask(SettingsActivity.this).execute();
        universityInput = findViewById(R.id.acUniversity);
        universityInput.setVisibility(View.GONE);
        dropdownButton = findViewById((R.id.dropdown));
        dropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the suggestion list without typing, using whatever adapter the
                // universities fetch has set.
                universityInput.showDropDown();
            }
        });
        dropdownButton.setVisibility(View.GONE);
        // The position indexes universityIds, which is built in the same order as the adapter
        // names. The id is only logged, and the update sends the field text.
        universityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.info("Trivia", "pos " + position + adapterView.getItemAtPosition(position).toString());
                Logger.info("Trivia", "pos check " + universityIds.get(position));
                Logger.info("Trivia", "id check " + id);
                // AutoCompleteTextView puts the picked name in the field before calling this
                // listener, so the task posts that name.
                new SettingsActivity.UpdateUniversityTask().execute();
            }
        });

        facebookButton = findViewById(R.id.btnFacebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is read from the prefs at tap time, so a value saved after the screen
                // opened is still used.
                String facebookUrl = loadPref("facebooklink");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                startActivity(intent);
            }
        });

        twitterButton = findViewById(R.id.btnTwiter);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String twitterUrl = loadPref("twitterlink");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                startActivity(intent);
            }
        });

        instagramButton = findViewById(R.id.btnInstagram);
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String instagramUrl = loadPref("instagramlink");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
                startActivity(intent);
            }
        });

        aboutButton = findViewById(R.id.imgbtnAbout);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PageDetailActivity is started after the page id is saved under "pageDetailID";
                // the six entries use "1" through "6".
                savePref("pageDetailID", "1");
                Intent intent = new Intent(SettingsActivity.this, PageDetailActivity.class);
                startActivity(intent);
            }
        });

        helpButton = findViewById(R.id.imgbtnHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePref("pageDetailID", "2");
                Intent intent = new Intent(SettingsActivity.this, PageDetailActivity.class);
                startActivity(intent);
            }
        });

        faqButton = findViewById(R.id.imgbtnFaq);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePref("pageDetailID", "3");
                Intent intent = new Intent(SettingsActivity.this, PageDetailActivity.class);
                startActivity(intent);
            }
        });

        rateButton = findViewById(R.id.imgbtnRate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app's store listing with a view intent.
                rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvevik.trivia"));
                startActivity(rateIntent);
            }
        });

        termsText = findViewById(R.id.tv_term);
        termsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                savePref("pageDetailID", "4");
                Intent intent = new Intent(SettingsActivity.this, PageDetailActivity.class);
                startActivity(intent);
            }
        });

        privacyText = findViewById(R.id.tv_privacy);
        privacyText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                savePref("pageDetailID", "5");
                Intent intent = new Intent(SettingsActivity.this, PageDetailActivity.class);
                startActivity(intent);
            }
        });

        rulesText = findViewById(R.id.tv_rules);
        rulesText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                savePref("pageDetailID", "6");
                Intent intent = new Intent(SettingsActivity.this, PageDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    public void logout()
    {
        // With no Facebook token, nothing further happens here; the handler has already cleared
        // the login prefs and started MainActivity.
        if(AccessToken.getCurrentAccessToken() == null)
        {
            return;
        }

        // Sends a DELETE on /me/permissions/ with the current token. The callback runs when the
        // request finishes and does not inspect graphResponse, so it goes ahead even if the
        // request failed.
        GraphRequest delPermission = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse graphResponse) {
                        // getPreferences is this activity's private file, separate from
                        // Constants.prefsName, so the login keys are not touched here. commit()
                        // writes synchronously.
                        SharedPreferences saved_values = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = saved_values.edit();
                        editor2.clear();
                        editor2.commit();
                        // The SDK logout and the return to MainActivity happen only after the
                        // request completes, which may be after this activity has already
                        // finished.
                        LoginManager.getInstance().logOut();
                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
        );
        delPermission.executeAsync();
    }

    /**
     * Posts the chosen university and toasts the reply; it locks touch without a dialog.
     */
    private class UpdateUniversityTask extends AsyncTask<Void, Void, String> {
        protected String requestInBackground(Void... voids) {
            String response = "";

            response = updateUniversity();

            return response;
        }

        protected void handleResult(String jsonString) {
            Logger.info("Trivia", jsonString);
            Boolean signup_success = false;

            try {
                JSONObject json = new JSONObject(jsonString);
                // success is parsed but not used; any reply with both keys is toasted, and a
                // missing key goes to the catch instead.
                Boolean success = Boolean.valueOf(json.getString("success"));
                String reason = json.getString("reason");
                ToastHelper.showToast(getApplicationContext(), reason);
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia", ex.toString());
            }
            // Runs on both paths, releasing the lock from onPreExecute.
            unlockTouch();
        }

        protected void updateProgress(Void... voids) {
            super.onProgressUpdate(voids);

        }

        @Override
        protected String doInBackground(Void... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            lockTouch();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }

    /**
     * Posts the typed upline and disables the field when the server accepts it.
     */
    private class UpdateUplineTask extends AsyncTask<Void, Void, String> {
        protected String requestInBackground(Void... voids) {
            String response = "";

            response = updateUpline();

            return response;
        }

        protected void handleResult(String jsonString) {
            Logger.info("Trivia", jsonString);
            Boolean signup_success = false;

            try {
                JSONObject json = new JSONObject(jsonString);
                Boolean success = Boolean.valueOf(json.getString("success"));
                String reason = json.getString("reason");
                ToastHelper.showToast(getApplicationContext(), reason);
                // Only the field is disabled; the set button stays enabled and would resend the
                // same text.
                if(success) {
                    uplineInput.setEnabled(false);
                }
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia", ex.toString());
            }
            unlockTouch();
        }

        protected void updateProgress(Void... voids) {
            super.onProgressUpdate(voids);

        }

        @Override
        protected String doInBackground(Void... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            lockTouch();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }

    /**
     * Loads the user's upline and university into the form on creation.
     */
    public class FetchUserDetailsTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        private Context context = null;

        FetchUserDetailsTask(Context context) {
            this.context = context;
        }

        protected String requestInBackground(Void... voids) {
            String response = "";
            response = fetchUserDetails();

            return response;
        }

        protected void handleResult(String jsonString) {
            Logger.info("Trivia", "progress 4 " + jsonString);
            Boolean signup_success = false;

            try {
                JSONObject json = new JSONObject(jsonString);
                Boolean success = Boolean.valueOf(json.getString("success"));
                if (success) {
                    // "data" is read as text and parsed again: getString on a nested object
                    // returns its JSON text, and a string holding JSON works too.
                    JSONObject userObj = new JSONObject(json.getString("data"));
                    // A missing "upline" or "university" key throws, skips both field updates and
                    // still reaches the dismiss below.
                    String upline = userObj.getString("upline");
                    String university = userObj.getString("university");
                    // An empty upline means none is set yet; a non-empty one is shown and both the
                    // field and the button are disabled, so it cannot be changed here.
                    if (!upline.equals("")) {
                        TextView uplineInput = findViewById(R.id.et_upline);
                        uplineInput.setText(upline);
                        uplineInput.setEnabled(false);
                        setUplineButton.setEnabled(false);
                    }
                    // An empty university leaves the field as it is.
                    if(!university.equals(""))
                    {
                        universityInput.setText(university);
                    }

                } else {
                    // On failure nothing is shown; reason is read but not used, and a missing key
                    // jumps to the catch.
                    String reason = json.getString("reason");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia", ex.toString());
            }
            // Reached on every parsed or JSONException path, so the dialog closes and touch
            // unlocks.
            progressDialog.dismiss();

            unlockTouch();
        }

        protected void updateProgress(Void... voids) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            lockTouch();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }

    /**
     * Loads the university list into the autocomplete adapter, keeping names and ids in step.
     */
    public class FetchUniversitiesTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        private Context context = null;

        FetchUniversitiesTask(Context context) {
            this.context = context;
        }

        protected String requestInBackground(Void... voids) {
            String response = "";
            response = fetchUniversities();

            return response;
        }

        protected void handleResult(String jsonString) {
            Logger.info("Trivia", "progress 4 " + jsonString);
            Boolean signup_success = false;

            try {
                JSONObject json = new JSONObject(jsonString);
                Boolean success = Boolean.valueOf(json.getString("success"));
                if (success) {
                    JSONArray dataArr = json.getJSONArray("data");
                    ArrayList<String> universityName = new ArrayList<String>();
                    // A fresh id list replaces the old one on each successful fetch, so positions
                    // match the new adapter.
                    universityIds = new ArrayList<Integer>();
                    for (int u = 0; u < dataArr.length(); u++) {
                        JSONObject uni = dataArr.getJSONObject(u);
                        String name = uni.getString("name");
                        Logger.info("Trivia", "uni: " + name);

                        universityName.add(name);
                        // Names and ids are appended in the same loop, so index u matches in both:
                        // data [{"id":"7","name":"A"},{"id":"9","name":"B"}] gives names [A, B]
                        // and ids [7, 9], and picking B at position 1 gives id 9.
                        universityIds.add(Integer.parseInt(uni.getString("id")));
                    }

                    int size = universityName.size();
                    String[] uniNames = universityName.toArray(new String[size]);
                    universityAdapter = new ArrayAdapter<String>(SettingsActivity.this, R.layout.mydropdown, uniNames);
                    universityInput.setAdapter(universityAdapter);
                    // Suggestions appear after one typed character.
                    universityInput.setThreshold(1);
                    universityInput.setTextColor(Color.BLACK);
                    universityAdapter.notifyDataSetChanged();

                } else {
                    String reason = json.getString("reason");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Logger.info("Trivia", ex.toString());
            }
            // Closes the dialog on every parsed or JSONException path.
            progressDialog.dismiss();

            unlockTouch();
        }

        protected void updateProgress(Void... voids) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Touch locks before the dialog shows; the user details fetch started just before does
            // the same, and whichever finishes first clears the shared flag.
            lockTouch();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }
}
