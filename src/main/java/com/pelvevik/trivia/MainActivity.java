/*
 * Lets a user sign up either with a phone number or through Facebook login, keeps the resulting
 * identifiers in shared preferences and posts them to the register endpoint from a background
 * AsyncTask. onCreate first sends a user whose "loggedin" preference is "1" to DashboardActivity,
 * then wires the Facebook login button and links the country code picker to the phone field. On
 * the phone path a valid number is saved as "phonenumber" and "countrycode", and PhoneRegisterTask
 * blocks touch until the server reply has been parsed. On the Facebook path a Graph "me" request
 * supplies the email, which is saved in place of the phone number with an empty country code;
 * FacebookRegisterTask then stores the returned jwt and opens the dashboard. Shared preferences
 * carry the data from the UI callbacks to the background requests, except that registerPhone reads
 * the picker and text field directly.
 */
package com.pelvevik.trivia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.hbb20.CountryCodePicker;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private EditText phoneInput;
    private Button registerButton;
    private RelativeLayout mainLayout;
    private ScrollView scrollView;
    private CountryCodePicker countryCodePicker;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    private Animation slideUpAnimation, slideDownAnimation;
    /**
     * Created in the Facebook onSuccess callback and dismissed in the later Graph callback, so it
     * is a field shared by two separate callbacks rather than a local.
     */
    private ProgressDialog progressDialog;


    // disable touch while processing
    private void disableTouch(){
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so every call must be paired
        // with enableTouch; PhoneRegisterTask clears it on both its parse-success and
        // JSONException paths.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    // enable touch again
    private void enableTouch(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * If a valid token already exists, this immediately starts a login again asking for "email";
     * it then builds the CallbackManager that onActivityResult forwards to and registers the login
     * button callback. It must run before any login result can arrive, because onActivityResult
     * dereferences callbackManager without a null check.
     */
    private void setupFacebookLogin(){
        // FB Login routines
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile.getCurrentProfile();
        // A token counts as logged in only when it is present and has not expired; a null token
        // stops the check before isExpired is called.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            Log.i("FB", accessToken.toString());
            LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("email"));
        }

        FacebookSdk.sdkInitialize(this.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Both trackers have empty callbacks, so token and profile changes cause no action in this
        // class.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
            }
        };
        AccessToken.getCurrentAccessToken();

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newCurrentProfile) {

            }
        };

        loginButton = findViewById(R.id.login_button);
        // Email permission is requested because the Graph callback reads the "email" field and
        // registers with it.
        loginButton.setReadPermissions(Arrays.asList( "public_profile", "email" ) );
        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onCancel() {
                Log.i("FB", "login cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.i("FB", "login error ");
                exception.printStackTrace();
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The dialog is shown before the asynchronous Graph request and is closed as the
                // first step of its callback, so it closes even when the reply cannot be parsed.
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.tx_retrievingdata));
                progressDialog.show();

                Log.i("FB", "login success");
                // do the graph request
                AccessToken accessToken = loginResult.getAccessToken();
                accessToken.getToken();

                Profile profile = Profile.getCurrentProfile();

                // newMeRequest asks for the logged-in user's own profile; the callback receives
                // the reply as a JSONObject.
                GraphRequest req = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.v("LoginActivity Response ", response.toString());
                        progressDialog.dismiss();
                        try {
                            // getString throws JSONException when a field is absent, for example
                            // when the user declined the email permission; the catch below then
                            // logs the error and no registration task is started.
                            String Fname = object.getString("name");
                            String Email = object.getString("email");
                            Logger.info("Trivia", " FB " + Email);
                            // The email is stored under "phonenumber" with an empty country code,
                            // so the later concatenation countrycode + phonenumber in
                            // registerFacebookUser and in other screens yields just the email.
                            savePref("phonenumber", Email);
                            savePref("countrycode", "");

                            // register with facebook details
                            new FacebookRegisterTask().execute();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // The fields parameter limits the Graph reply to these values; only name and email
                // are read in the callback.
                parameters.putString("fields", "id,name,email,gender, birthday");
                req.setParameters(parameters);
                req.executeAsync();

            }
        });

        if (AccessToken.getCurrentAccessToken() != null) {
            Log.i ("FB", AccessToken.getCurrentAccessToken().getUserId());
        }
        //End Facebook routines

    }

    /**
     * Returns "" for a missing key, which lets callers compare with "" or "1" without null checks.
     */
    public String getPref(String prefname) {
        SharedPreferences settings;
        String value;
        settings = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        value = settings.getString(prefname, "");	// access shared value
        return value; // return stored value
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getPref right after this call already sees the new value.
     */
    public void savePref(String prefname, String newval) {
        SharedPreferences settings;
        settings = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefname, newval);
        editor.apply();
    }

    // hook called once a phone registration attempt has completed
    public void onRegisterFinished(){
    }

    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            String title = "id_product";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(title, "Product", importance);
            channel.setDescription("Notifications regarding our products");
            channel.enableLights(true) ;
            channel.setLightColor(Color.RED);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * doInBackground runs the network request on a worker thread and onPostExecute handles the
     * reply on the main thread. Moving on depends on the reply containing "success", "reason" and
     * "jwt"; the parsed success value is not checked, and a reply missing any of those keys throws
     * JSONException and leaves this screen open.
     */
    public class FacebookRegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            return registerFacebookUser();
        }

        @Override
        protected void onProgressUpdate(Void... param) {

        }

        @Override
        protected void onPostExecute(String response) {
            Logger.info("Trivia", response);

            Boolean success=false;
            String reason;
            try {
                JSONObject json = new JSONObject(response);
                success = Boolean.valueOf(json.getString("success")) ;
                reason = json.getString("reason");
                String jwt = json.getString("jwt");
                Logger.info("Trivia", "jwt received");

                savePref("jwt",jwt);

                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                // finish() after starting the dashboard removes this screen from the back stack,
                // so Back does not return to the login form.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
            }
        }

    }

    /**
     * onPreExecute runs on the main thread before the request and disables touch; onPostExecute
     * re-enables it on both the parsed and the JSONException paths. On success it opens
     * PopRegisterActivity without finishing this activity, so Back returns here; otherwise the
     * server's "reason" text is shown as a toast.
     */
    public class PhoneRegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            return registerPhone();
        }

        @Override
        protected void onProgressUpdate(Void... param) {

        }

        @Override
        protected void onPostExecute(String response) {
            Logger.info("Trivia", response);

            Boolean success=false;
            String reason;
            try {
                JSONObject json = new JSONObject(response);
                // Boolean.valueOf(String) is true only for "true" in any letter case; any other
                // text, such as "1", counts as failure.
                success = Boolean.valueOf(json.getString("success")) ;
                reason = json.getString("reason");
                if (success) {
                    Intent intent = new Intent(MainActivity.this, PopRegisterActivity.class);
                    startActivity(intent);
                } else {
                    ToastHelper.showToast(getApplicationContext(),reason);
                }
                enableTouch();
                onRegisterFinished();
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia", e.toString());
                enableTouch();
                onRegisterFinished();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            // disable touch until done
            disableTouch();
        }
    }


    /**
     * Called from doInBackground, so it reads the picker and text field from the worker thread.
     * fullphone is the selected code followed by the typed digits, e.g. "44" and "7700900123" give
     * "447700900123". The stored jwt is sent as well, which is "" until a registration reply has
     * saved one.
     */
    public String registerPhone() {
        String phonenumber = countryCodePicker.getSelectedCountryCode() + phoneInput.getText().toString();
        String CountryCode = countryCodePicker.getSelectedCountryCode();
        String PhoneOnly = phoneInput.getText().toString();

        HashMap<String, String> map = new HashMap<>();
        map.put("fullphone", phonenumber);
        map.put("countrycode", CountryCode);
        map.put("phoneonly", PhoneOnly);
        Logger.info("Trivia", "fullphone: " + phonenumber + " countrycode " + CountryCode + " phoneonly" + PhoneOnly);

        String jwt = getPref("jwt");
        WebRequest surveyWebReq = new WebRequest();
        String serverResponse = surveyWebReq.sendRequest("https://api.quiz.example/api/v3/register", 2, map, jwt);
        Logger.info("Trivia", "WebRequest: " + serverResponse);

        return serverResponse;
    }

    /**
     * Builds the same request shape as registerPhone but marks it with countrycode "fb" and sends
     * an empty jwt; fullphone and phoneonly both end up as the saved email, because the saved
     * country code is "".
     */
    public String registerFacebookUser() {
        // Gather user data saved from facebook
        String phonenumber = getPref("phonenumber");
        String countrycode = getPref("countrycode");
        HashMap<String, String> map = new HashMap<>();
        map.put("fullphone", countrycode + phonenumber);
        map.put("countrycode", "fb");
        map.put("phoneonly", phonenumber);
        Logger.info("Trivia", "phonenumber: " + phonenumber);
        WebRequest surveyWebReq = new WebRequest();
        String serverResponse = surveyWebReq.sendRequest("https://api.quiz.example/api/v3/register", 2, map, "");
        Logger.info("Trivia", "WebRequest: " + serverResponse);

        return serverResponse;
    }

    public void showProgressBar() {
        ProgressBar mProgressBar = new ProgressBar(this);
        String pbId;
        // Set the id of progress bar
        pbId = String.valueOf(123123123);
        mProgressBar.setId(Integer.parseInt(pbId));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.width=100;
        params.height=100;
        mProgressBar.setLayoutParams(params);
    }

    /**
     * Facebook login returns its result through onActivityResult; passing it to callbackManager is
     * what triggers the onSuccess, onCancel or onError registered on loginButton.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.i("FB", String.valueOf(data));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crashlytics is set up before the layout and everything else, so crashes in the rest of
        // onCreate are reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);


        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            // permitAll lifts StrictMode checks for the main thread, including disk and network
            // access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        createNotificationChannel();

        // check if we are already logged in
        String phonenumber = getPref("loggedin");
        // finish() does not end onCreate, so the rest of this method still runs after the
        // dashboard has been started.
        if (phonenumber.equals("1")) {
            // yes then start home activity
            Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            finish();
        }

        // reset the late join flag
        savePref("lateJoinPoppedBefore","0");
        // setup facebook login
        setupFacebookLogin();


        scrollView = findViewById(R.id.myscrollView);
        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        mainLayout = findViewById(R.id.mainAct);
        countryCodePicker = findViewById(R.id.ccp);

        registerButton = findViewById(R.id.btn_register);
        phoneInput = findViewById(R.id.et_phone);
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // optional: the focus will be on top instead of bottom
                final Handler mHandler = new Handler();
                // The scroll is posted 200 ms later instead of run inline, so it happens after the
                // current focus change has been handled; hasFocus is not checked, so it fires on
                // both gaining and losing focus.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, phoneInput.getTop());
                    }
                }, 200);
            }
        });




        // The default country is set and then reset to so it becomes the current selection;
        // auto-formatting is off so getText() returns the digits as typed, and registering the
        // field lets isValidFullNumber check code and number together.
        countryCodePicker.setDefaultCountryUsingNameCode("PL");
        countryCodePicker.resetToDefaultCountry();
        countryCodePicker.setShowPhoneCode(true);
        countryCodePicker.showNameCode(false);
        countryCodePicker.setNumberAutoFormattingEnabled(false);
        countryCodePicker.registerCarrierNumberEditText(phoneInput);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a number the picker accepts is saved and sent; the preferences are written
                // before the task starts because registerPhone and other screens read them.
                if (countryCodePicker.isValidFullNumber()) {
                    Logger.info("Trivia", "phone: " + countryCodePicker.getSelectedCountryCode() + phoneInput.getText() );

                    savePref("phonenumber", phoneInput.getText().toString());
                    savePref("countrycode", countryCodePicker.getSelectedCountryCode());
                    new PhoneRegisterTask().execute();
                } else {
                    ToastHelper.showToast(getApplicationContext(),"Not a valid number");
                }
            }
        });
    }


}
