/*
 * Lets the player change their username. On start, UserDetailsTask fetches the profile with the
 * stored country code, phone number and token, blocking touch under a progress dialog until the
 * name field is filled. The update button runs UpdateUsernameTask, which posts the new name. On
 * success it stores the name, broadcasts "updateusername" locally and closes. Either response may
 * carry a new "jwt", and any such value replaces the stored token.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopUpUsernameActivity extends AppCompatActivity {

    Button updateButton;
    ImageView backButton;
    EditText usernameField;

    /**
     * Makes the whole window ignore touches while a request is running; enableTouch lifts this
     * when the response has been handled.
     */
    private void disableTouch(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void enableTouch(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public String getPref(String param) {
        SharedPreferences prefs =getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getString(param,"");
    }

    /**
     * apply makes the value visible to getPref at once and writes it to disk in the background.
     */
    public void setPref(String param,String value) {

        SharedPreferences prefs = getSharedPreferences(Constants.prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(param, value);
        editor.apply();

    }

    /**
     * Called on the background thread. It builds the user path from the country code and phone
     * number joined with no separator, sends a GET with the stored token, and returns the raw
     * response text.
     */
    public String fetchUserDetails(){


        String countrycode=getPref("countrycode");
        String phone = getPref("phonenumber");
        String jwt=getPref("jwt");
        WebRequest webreq = new WebRequest();
        String queryName="userDetails/";
        String msg=webreq.get("https://quiz-host.example/api/v3/"+queryName+countrycode+phone,jwt);

        Logger.info("Trivia", "WebRequest: https://quiz-host.example/api/v3/"+queryName+countrycode+phone+" -->"+countrycode+phone+msg);

        return msg;

    }

    /**
     * Posts the joined phone number and the current text of the name field, with the stored token,
     * and returns the raw response for handleUpdateResult.
     */
    public String updateUsername(){

        String countrycode=getPref("countrycode");
        String phone = getPref("phonenumber");
        String username =usernameField.getText().toString();

        HashMap<String,String> postMap = new HashMap<>();
        postMap.put("phonenumber", countrycode+phone);
        postMap.put("username", username);

        String jwt=getPref("jwt");
        WebRequest webreq = new WebRequest();
        String msg=webreq.sendRequest("https://quiz-host.example/api/v3/updateUsername", 2, postMap,jwt);

        Logger.info("Trivia", "updateUsername: "+postMap.toString());
        Logger.info("Trivia", msg);

        return msg;

    }

    /**
     * Back simply closes the window, with the same effect as the back button in the layout.
     */
    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_up_username);

        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        usernameField=findViewById(R.id.et_username);
        updateButton=findViewById(R.id.btnupdate);

        // Passes this activity as the context the progress dialog needs.
        new UserDetailsTask(this).execute();

        backButton=findViewById(R.id.btnback);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                new UpdateUsernameTask().execute();

            }
        });

    }

    /**
     * onPreExecute blocks touch and shows the dialog, doInBackground fetches the details, and
     * onPostExecute fills the field and always dismisses the dialog unless parsing fails with
     * something other than JSONException.
     */
    public class UserDetailsTask extends AsyncTask<Void, Void, String>{

        private Context context = null;
        private ProgressDialog progressDialog = null;

        UserDetailsTask(Context context){
            this.context = context;
        }

        protected String fetchDetails(Void... args) {
            return fetchUserDetails();
        }

        /**
         * success comes from Boolean.valueOf, so only "true", in any letter case, counts. All six
         * data keys must be present: a missing one throws JSONException before the name field is
         * set. A failed response must carry "reason", which is shown as a toast.
         */
        protected void handleDetailsResult(String msg){

            Logger.info("Trivia", "progress 4 "+msg);
            Boolean success=false;

            try{

            JSONObject jsonObject = new JSONObject(msg);
            success=Boolean.valueOf(jsonObject.getString("success"));

                if(jsonObject.has("jwt")){
                    String jwt=jsonObject.getString("jwt");
                    setPref("jwt",jwt);
                }

            if (success){

                // getString returns "data" as text whether it is nested or a string, and that text
                // is parsed again here.
                JSONObject dataObject=new JSONObject((jsonObject.getString("data")));
                String pic=dataObject.getString("pic");
                String username=dataObject.getString("username");
                String earning=dataObject.getString("earning");
                String paypal=dataObject.getString("paypal");
                String correctAnswer=dataObject.getString("correctanswer");
                String balanceLive=dataObject.getString("balancelive");

                Logger.info("Trivia", "earning: "+earning+ " - paypal "+paypal);

                usernameField.setText(username);

            }else{
                String reason=jsonObject.getString("reason");
                ToastHelper.showToast(getApplicationContext(), reason);
            }

            }catch(JSONException e){
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }

            // Runs after the try block, so the dialog is closed and touch is restored even when
            // the JSON was malformed.
            progressDialog.dismiss();
            enableTouch();

        }

        protected void reportProgress(Void... progress) {

        }

        @Override
        protected String doInBackground(Void... args) {

            return fetchDetails(args);
        }

        @Override
        protected void onPostExecute(String msg) {

            handleDetailsResult(msg);
        }

        @Override
        protected void onPreExecute() {

            disableTouch();
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Void... progress) {

            reportProgress(progress);
        }

    }

    /**
     * Blocks touch only, with no dialog, while the new name is posted. The window stays open on
     * failure so the player can try again.
     */
    private class UpdateUsernameTask extends AsyncTask<Void, Void, String> {

        protected String sendUpdate(Void... args) {

            return updateUsername();
        }


        /**
         * "reason" is read and toasted before anything else. A response without it throws
         * JSONException, which skips both the token update and the success steps.
         */
        protected void handleUpdateResult(String msg){

            Logger.info("Trivia", msg);

            Boolean success =false;

            try {

                JSONObject jsonObject=new JSONObject(msg);

                success=Boolean.valueOf(jsonObject.getString("success"));
                String reason=jsonObject.getString("reason");

                ToastHelper.showToast(getApplicationContext(), reason);

                if(jsonObject.has("jwt")){
                    String jwt=jsonObject.getString("jwt");
                    setPref("jwt",jwt);
                }

                if (Boolean.valueOf(jsonObject.getString("success"))){

                    // The stored name is taken from the field at this moment, so text edited while
                    // the request was running is what gets saved.
                    setPref("username",usernameField.getText().toString());
                    Intent updateIntent = new Intent("updateusername");
                    LocalBroadcastManager.getInstance(PopUpUsernameActivity.this).sendBroadcast(updateIntent);

                    finish();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());

            }

            // Restores touch after a failure; after success the activity is already finishing.
            enableTouch();

        }

        @Override
        protected void onPreExecute() {

            disableTouch();
            super.onPreExecute();
        }

        protected void reportProgress(Void... progress) {

            super.onProgressUpdate(progress);
        }

        @Override
        protected String doInBackground(Void... args) {

            return sendUpdate(args);
        }

        @Override
        protected void onPostExecute(String msg) {
            handleUpdateResult(msg);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            reportProgress(progress);
        }

    }




}
