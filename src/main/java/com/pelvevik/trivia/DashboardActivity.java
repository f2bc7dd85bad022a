/*
 * Runs the app's main dashboard screen. At creation it starts a chain of background requests: JWT
 * refresh, stream server and socket address, whether a quiz is running (otherwise the next
 * session), profile details, device token and public IP. It also opens one live channel, chosen by
 * the constant socketMethod: XMPP chat, a plain OkHttp websocket, or socket.io. Every channel
 * turns server commands into values in the shared preferences file and then sends a local
 * broadcast, so the quiz screens read the new state once the broadcast arrives. Other screens
 * reach back through broadcasts that send a chat message, close the socket or refresh user
 * details.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import io.socket.emitter.Emitter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the dashboard views, this activity owns the live connection for the whole app. The quiz
 * screens it opens get their questions, statistics and end-of-game signals only through the
 * preferences and broadcasts written here.
 */
public class DashboardActivity extends AppCompatActivity {
    // 1 = XMPP, 2 = plain websocket, 3 = socket.io
    private static final String socketMethod = "3";
    /**
     * Plays a bundled clip in a loop. onResume restarts it and onDestroy pauses it.
     */
    private VideoView videoView;
    private Button inviteButton, watchButton,connectButton;
    private TextView nextSessionText;
    private TextView prizeText,extraChanceText,infoText;
    private TextView zlottyText;
    private ImageView settingsIcon, balanceIcon, leaderboardIcon;
    /**
     * Only SocketConnectTask assigns it, and only the "1" (XMPP) channel uses it: the watch button
     * tests it and onDestroy disconnects it.
     */
    private org.jivesoftware.smack.AbstractXMPPConnection xmppConnection;
    /**
     * Loaded from preferences in onCreate and again at the start of each XMPP connection attempt.
     * Their concatenation, country code first, forms the XMPP account name.
     */
    private String phoneNumber, countryCode;
    private ImageView reminderIcon;
    /**
     * The three receivers are registered at the end of onCreate and unregistered in onDestroy, so
     * they only act while this activity exists.
     */
    private BroadcastReceiver updateUserReceiver;
    private BroadcastReceiver chatReceiver, closeSocketReceiver;
    /**
     * Bound to the main looper because onCreate runs on the main thread. Socket callbacks post
     * view updates through it. It is assigned partway through onCreate, after the socket.io
     * connection has already been started.
     */
    private Handler uiHandler;

    /**
     * Scales so that the longer side becomes exactly maxSize and keeps the aspect ratio. A
     * 3000x2000 bitmap with maxSize 1500 gets scale min(0.5, 0.75) = 0.5 and becomes 1500x1000.
     * Smaller images are enlarged: 1000x500 gets min(1.5, 3) = 1.5 and becomes 1500x750.
     * Math.round keeps each side at least as close as integer pixels allow.
     */
    public static Bitmap scaleBitmap(Bitmap bm, float maxSize, boolean filter) {
        float scale = Math.min(
                maxSize / bm.getWidth(),
                maxSize / bm.getHeight());

        return Bitmap.createScaledBitmap(bm,
                Math.round(bm.getWidth() * scale),
                Math.round(bm.getHeight() * scale),
                filter);
    }

    /**
     * Fetches the image synchronously on the calling thread. It returns null when an IOException
     * occurs, and also when BitmapFactory cannot decode the bytes. The result is cast to
     * HttpsURLConnection, so the URL has to use https. UserDetailsTask calls this from
     * onPostExecute on the main thread. The permissive thread policy set in onCreate is what lets
     * that call reach the network without a StrictMode exception.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            Log.e("src",url);
            URL imageURL = new URL(url);

            HttpsURLConnection conn;
            conn = (HttpsURLConnection)imageURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            Log.e("Bitmap","returned");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception",e.getMessage());
        }
        return bitmap;
    }
    private Button usernameButton;
    /**
     * Used only by the "2" channel. connectSocket creates a new client on every call.
     */
    private OkHttpClient webSocketClient;
    /**
     * The socket currently open for the "2" channel. connectSocket replaces it and closeSocket
     * closes it. It stays null while another channel is selected.
     */
    private WebSocket webSocket;
    /**
     * Limits socket.io to the websocket transport, so it never starts with HTTP long-polling.
     */
    private static final String[] transports = {"websocket"};
    private CircleImageView profileImage;
    /**
     * Read from preferences in onCreate. registerToken sends this field, and RegisterTokenTask
     * writes it back to preferences once the server replies.
     */
    private String deviceToken;

    /**
     * Wraps the text with the stored JWT in a JSON command. Only the plain websocket ("2") and
     * socket.io ("3") channels carry chat; with "1" the message is built and then dropped. On
     * socket.io the object is emitted as the "userChat" event. On the plain socket it goes out as
     * its JSON text.
     */
    private void sendChat(String message) {
        JSONObject dataMsg = new JSONObject();
        try {
            String jwtToken = getPref("jwt");
            dataMsg.put("command", "userChat");
            dataMsg.put("token", jwtToken);
            dataMsg.put("message", message);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if (socketMethod.equals("2")) {
            // plain websocket
            webSocket.send(dataMsg.toString());
        }else  if (socketMethod.equals("3")) {
            // socket.io
            socketIoClient.emit("userChat", dataMsg);
        }
    }

    /**
     * While FLAG_NOT_TOUCHABLE is set the window ignores all touches, which stops taps during a
     * request. The flag is not counted: when several tasks overlap, the first hideLoading restores
     * touch for all of them.
     */
    private void showLoading() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

    /**
     * Pairs with showLoading. Each task calls it in onPostExecute after its own dialog is
     * dismissed.
     */
    private void hideLoading() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

    /**
     * The address comes from the "socketaddress" preference, which RtmpServerTask stores. If this
     * runs before that reply arrives, the preference is the empty string. The listener's callbacks
     * arrive on OkHttp's own threads, not the main thread.
     */
    private void connectSocket() {
        Logger.info("Trivia","socketStart");
        webSocketClient = new OkHttpClient();
        String socketAddress = getPref("socketaddress");
        Logger.info("Trivia","socketaddress: "+socketAddress);
        Request request = new Request.Builder()
                .url(socketAddress)
                .build();
        SocketListener listener = new SocketListener();
        webSocket = webSocketClient.newWebSocket(request, listener);
        // Shuts down this client's dispatcher executor right after the socket is created, so the
        // client is not reused. Every reconnect goes back through connectSocket and builds a fresh
        // OkHttpClient.
        webSocketClient.dispatcher().executorService().shutdown();
        Logger.info("Trivia",socketAddress);
        Logger.info("Trivia",request.url().toString());

    }

    /**
     * 1000 is the normal-closure status code. Any exception is caught and printed, including the
     * one thrown when no socket has been opened yet.
     */
    private void closeSocket() {
        try {
            webSocket.close(1000,"Goodbye !");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Closes before connecting because connectSocket overwrites the webSocket field. Reversing the
     * order would leave the old socket open with no reference to it.
     */
    private void restartSocket() {
        closeSocket();
        connectSocket();
    }

    /**
     * Handles the "2" channel. Each server frame is a JSON object whose "type" selects the action.
     * The type names and payloads match those handled by commandListener for socket.io, so the
     * quiz screens see the same preferences and broadcasts whichever channel is active.
     */
    private final class SocketListener extends WebSocketListener {

        private final int closeCode = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send("connection opened");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectButton.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String jsonMessage) {
            Logger.info("Trivia","socket: "+jsonMessage);
            try {
                JSONObject json = new JSONObject(jsonMessage);
                String jsonType = json.getString("type");
                Intent intent;
                Logger.info("Trivia",jsonType);
                switch (jsonType){
                    // All eleven fields are read inside one try. At the first missing key, that
                    // field and every later one stay null. Storing null through putString removes
                    // the key, so getPref later returns the empty string for it.
                    case "ShowStat": {
                        String countA=null,countB=null,countC=null,percentA=null,percentB=null,percentC=null;
                        String question=null,ansA=null,ansB=null,ansC=null,quizAns=null;
                        try{
                            countA= json.getString("countA");
                            countB= json.getString("countB");
                            countC= json.getString("countC");
                            percentA= json.getString("percentA");
                            percentB= json.getString("percentB");
                            percentC= json.getString("percentC");
                            question= json.getString("question");
                            ansA= json.getString("ansA");
                            ansB= json.getString("ansB");
                            ansC= json.getString("ansC");
                            quizAns= json.getString("quizAns");
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The preferences are written before the broadcast goes out. apply()
                        // updates the in-memory values at once, so a receiver that reads them when
                        // "showstatistic" arrives sees the new numbers.
                        setPref("statA", countA);
                        setPref("statB", countB);
                        setPref("statC", countC);
                        setPref("percentA", percentA);
                        setPref("percentB", percentB);
                        setPref("percentC", percentC);
                        setPref("oriquestion", question);
                        setPref("oriansa", ansA);
                        setPref("oriansb", ansB);
                        setPref("oriansc", ansC);
                        setPref("quizAns", quizAns);

                        intent = new Intent("showstatistic");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                        break;
                    }
                    // Starts a new question. "userAnswer" is reset to "0" so the quiz screen
                    // treats it as unanswered. The server's questionId is stored under the
                    // "quizID" key.
                    case "SendQuestion": {
                        String ansA,ansB,ansC,question,questionId,quizIdSession,totalQuestion,lastQuestion,delay;

                        question =null;
                        ansA=null;
                        ansB=null;
                        ansC=null;
                        questionId=null;
                        quizIdSession=null;
                        totalQuestion=null;
                        lastQuestion=null;
                        delay=null;

                        try{
                            question= json.getString("question");
                            ansA =json.getString("ansA");
                            ansB =json.getString("ansB");
                            ansC =json.getString("ansC");
                            questionId =json.getString("questionId");
                            quizIdSession =json.getString("quizIDSession");
                            totalQuestion =json.getString("totalQuestion");
                            lastQuestion =json.getString("lastQuestion");
                            delay =json.getString("delay");
                            // The timestamp is read and discarded. Because it is the last read, a
                            // missing timestamp only prints a stack trace: every other field is
                            // already assigned by then.
                            json.getString("timestamp");
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setPref("userAnswer","0");
                        setPref("question",question);
                        setPref("ansA",ansA);
                        setPref("ansB",ansB);
                        setPref("ansC",ansC);
                        setPref("quizID",questionId);
                        setPref("quizIDSession",quizIdSession);
                        setPref("nofQuestion",totalQuestion);
                        setPref("lastQuestion",lastQuestion);
                        setPref("delay",delay);

                        intent = new Intent("showquestion");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);

                        break;
                    }
                    // These types carry no payload. Each one maps one-to-one to a local broadcast
                    // action that the other screens listen for.
                    case "HidePopup":
                        intent = new Intent("finish_popup");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                        break;
                    case "FinishQuiz":
                        intent = new Intent("finish_quiz");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                        break;
                    case "ShowWinner":
                        intent = new Intent("showWin");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                        break;
                    case "SyncVideo":
                        intent = new Intent("syncVid");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                        break;
                    case "TechnicalDifficulties":
                        intent = new Intent("techDifficulties");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                        break;
                    case "ToDashboard":
                        intent = new Intent("todashboard");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                        break;

                    // Opens the quiz screen directly instead of broadcasting, so it works even
                    // when no quiz screen is running.
                    case "CanContinue":
                        intent = new Intent(DashboardActivity.this, QuizActivity.class);
                        startActivity(intent);
                        break;
                    // Restores the three per-game flags to their starting values: the player may
                    // continue, no elimination notice has been shown, and no extra chance has been
                    // used.
                    case "ResetCanContinue":
                        setPref("canContinue","1");
                        setPref("eliminatedShown","0");
                        setPref("useExtraChance","0");
                        break;
                    case "NextSession":
                        // Posted to uiHandler because view changes must run on the main thread.
                        // The runnable captures the parsed json object and reads its fields later,
                        // on that thread.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                String publishDate = null,prize = null,onlineUsers = null;
                                try {
                                    publishDate = json.getString("publishDate");
                                    prize = json.getString("prize");
                                    onlineUsers = json.getString("onlineUsers");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Storing "onlineusers" and then broadcasting "updateonlineuser"
                                // tells listeners to reread the count at once, instead of waiting
                                // for the 20-second broadcast loop.
                                setPref("onlineusers",onlineUsers);
                                Intent intent = new Intent("updateonlineuser");
                                LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);

                                watchButton.setVisibility(View.INVISIBLE);
                                nextSessionText.setVisibility(View.VISIBLE);
                                prizeText.setVisibility(View.VISIBLE);
                                zlottyText.setVisibility(View.VISIBLE);
                                prizeText.setText(prize);
                                // A publishDate of exactly "..." is shown as it is. Any other
                                // value is parsed as UTC "yyyy-MM-dd HH:mm:ss" and shown as "dd/MM
                                // HH:mm" in the device's default zone. For example, 18:30 UTC
                                // appears as 20:30 on a device at UTC+2. If parsing fails, the
                                // previous text stays.
                                if(!publishDate.equals("...")) {
                                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH);
                                    dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    String formatedNextSession = null;
                                    try {
                                        formatedNextSession = dateFormat3.format(dateFormat2.parse(publishDate));
                                        nextSessionText.setText(formatedNextSession);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }else{
                                    nextSessionText.setText(publishDate);
                                }
                            }
                        });
                        break;
                    // Switches the dashboard into live mode: the watch button shows and the
                    // next-session details hide. The online count is stored without a broadcast,
                    // so listeners pick it up on the next 20-second tick.
                    case "OnGoing":
                        uiHandler.post(new Runnable() {
                            public void run() {
                                String onlineUsers = null;
                                watchButton.setVisibility(View.VISIBLE);
                                nextSessionText.setVisibility(View.INVISIBLE);
                                prizeText.setVisibility(View.INVISIBLE);
                                zlottyText.setVisibility(View.INVISIBLE);
                                try {
                                    onlineUsers = json.getString("onlineUsers");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                setPref("onlineusers",onlineUsers);

                            }
                        });
                        break;
                    // Forwards chat as the "newchatmsg" broadcast with extras "newmsg" and
                    // "newsender". A frame missing either field is dropped after printing the
                    // exception.
                    case "Chat":
                        try {
                            String message = json.getString("message");
                            String senderName = json.getString("sender");

                            intent = new Intent("newchatmsg");
                            intent.putExtra("newmsg",message);
                            intent.putExtra("newsender",senderName);
                            LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        Logger.info("Trivia","No Action");
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Logger.info("Trivia","closed "+code+" / "+reason);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logger.info("Trivia","error: "+t.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectButton.setVisibility(View.VISIBLE);
                    connectSocket();
                }
            });
        }
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            Logger.info("Trivia","closing "+code+" / "+reason);
        }
    }

    /**
     * The form field name under which uploadImage posts the Base64 image.
     */
    private String imageFieldName = "image_path";
    /**
     * Set in onActivityResult to the picked, scaled image. uploadImage reads it immediately
     * afterwards.
     */
    private Bitmap selectedBitmap = null;
    /**
     * Separator state for HttpPostHelper.buildQuery. It lives on the activity, so buildQuery
     * resets it at the start of every call.
     */
    private boolean isFirstParam = true;
    private String uploadUrl = "https://quizhost.example/api/v3/androidUploadImage";

    /**
     * Every key in this activity lives in the single private preferences file named by
     * Constants.prefsName, which the other screens also read. A missing key yields "", never null,
     * which is why callers test for absence with equals("").
     */
    public String getPref(String key) {
        SharedPreferences prefs = getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
        String restoredText = prefs.getString(key, "");
        return restoredText;
    }

    /**
     * apply() changes the in-memory values immediately and writes to disk in the background, so a
     * getPref right after sees the new value. Passing null removes the key.
     */
    public void setPref(String key, String data){
        SharedPreferences.Editor editor = getSharedPreferences(Constants.prefsName, MODE_PRIVATE).edit();
        editor.putString(key,data);
        editor.apply();
    }

    /**
     * Posts the device token while touches are blocked. Once the reply parses as JSON with a
     * "success" field, the current token is saved as "devicetoken" whatever that field says. A
     * reply that does not parse leaves the preference untouched.
     */
    private class RegisterTokenTask extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {
            showLoading();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return registerToken();
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia",result);
            Boolean mySuccess = false;

            try {
                JSONObject json = new JSONObject(result);
                mySuccess = Boolean.valueOf(json.getString("success"));
                setPref("devicetoken", deviceToken);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }
            hideLoading();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    public void sendDeviceToken(String token) {
        // Registration runs only when a phone number is stored. The request sends the deviceToken
        // field read in onCreate.
        if(!getPref("phonenumber").equals("")) {
            RegisterTokenTask regTask = new RegisterTokenTask();
            regTask.execute();
        }
    }

    /**
     * Shows the next scheduled game and its prize. It runs when CheckStartedTask finds no game in
     * progress. The context must be an Activity for the ProgressDialog to attach to.
     */
    public class NextSessionTask extends AsyncTask<Void,Void,String> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        NextSessionTask(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            showLoading();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchNextSession();
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia",result);
            Boolean mySuccess = false;
            String reason = "";

            try {
                JSONObject json = new JSONObject(result);
                mySuccess = Boolean.valueOf(json.getString("success"));

                if (mySuccess) {
                    JSONObject json_data = new JSONObject(json.getString("data"));
                    String nextSession = json_data.getString("date");
                    String prize = json_data.getString("prize");
                    String appversion = json_data.getString("appversion");
                    String textUpdate = json_data.getString("textupdate");

                    // The update text is stored for other screens. The app version in this reply
                    // is only logged here; the update prompt is driven by UserDetailsTask.
                    setPref("textupdate",textUpdate);

                    // Same conversion as the live NextSession handler: a UTC timestamp becomes
                    // day/month and hour:minute in the device's zone. If parsing fails, neither
                    // the date nor the prize text is updated, because both sit inside the inner
                    // try.
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH);
                    dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formatedNextSession = null;
                    try {
                        formatedNextSession = dateFormat3.format(dateFormat2.parse(nextSession));
                        nextSessionText.setText(formatedNextSession);
                        prizeText.setText(prize);

                        //Latest version
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        Logger.info("Trivia","newest app: "+appversion+" currentVersion:"+pInfo.versionName);
                    } catch (Exception e) {
                        Logger.info("Trivia",e.toString());
                    }

                } else {
                    // On failure the server's reason is shown as a toast. If the reply has no
                    // "reason" field, the outer catch handles it.
                    reason = json.getString("reason");
                    ToastHelper.showToast(getApplicationContext(), reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }

            progressDialog.dismiss();
            hideLoading();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }




    /**
     * Runs on a background thread from NextSessionTask and sends the stored JWT with the request.
     * The raw reply is passed unchanged to onPostExecute.
     */
    public String fetchNextSession() {
        String jwtToken = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String result = webreq.get("https://quizhost.example/api/v3/nextSession", jwtToken);
        Logger.info("Trivia", "WebRequest: " + result);

        return result;
    }

    /**
     * Called from CheckStartedTask in the background. The reply says whether a game is in progress
     * and, if so, its quiz id.
     */
    public String fetchStarted() {
        String jwtToken = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String result = webreq.get("https://quizhost.example/api/v3/checkStarted",jwtToken);
        Logger.info("Trivia","WebRequest: "+result);

        return result;
    }


    private Boolean usernameChanged = true;

    /**
     * The path ends with the country code and phone number joined without a separator. For
     * example, "1" and "5550100" give ".../userDetails/15550100".
     */
    public String fetchUserDetails() {
        String countryCode = getPref("countrycode");
        String phoneNumber = getPref("phonenumber");
        String jwtToken = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String result = webreq.get("https://quizhost.example/api/v3/userDetails/"+countryCode+phoneNumber, jwtToken);
        Logger.info("Trivia","WebRequest: "+"https://quizhost.example/api/v3/userDetails/"+countryCode+phoneNumber+" -->"+countryCode+phoneNumber+result);

        return result;
    }

    /**
     * Loads the profile and fills the dashboard with it. It runs at startup and again whenever
     * another screen broadcasts "updateusername". Besides filling views, it stores the username
     * and social links for other screens, and it opens the update prompt when versions differ.
     */
    public class UserDetailsTask extends AsyncTask<Void,Void,String> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        UserDetailsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchUserDetails();
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia","progress 4 "+result);
            Boolean mySuccess = false;
            String reason = "";

            try {
                // Each getString below throws if its key is missing. That skips every later step,
                // including the avatar and the counters, but the dialog is still dismissed.
                JSONObject json = new JSONObject(result);
                mySuccess = Boolean.valueOf(json.getString("success"));

                if (mySuccess) {
                    JSONObject json_data = new JSONObject(json.getString("data"));
                    String pic= json_data.getString("pic");
                    String username= json_data.getString("username");
                    String earning= json_data.getString("earning");
                    String paypal =  json_data.getString("paypal");
                    String correctAnswers= json_data.getString("correctanswer");
                    String correctanswerWords= json_data.getString("correctanswerWords");
                    String balancelive =  json_data.getString("balancelive");
                    String balanceliveWords =  json_data.getString("balanceliveWords");
                    String appversion = json_data.getString("appversion");
                    String textupdate = json_data.getString("textupdate");
                    String facebooklink = json_data.getString("facebook");
                    String twitterLink = json_data.getString("twitter");
                    String instagramLink = json_data.getString("instagram");

                    setPref("textupdate", textupdate);
                    setPref("username", username);
                    setPref("facebooklink",facebooklink);
                    setPref("twitterlink",twitterLink);
                    setPref("instagramlink",instagramLink);

                    Logger.info("Trivia","earning: "+earning+" - paypal "+paypal);

                    com.c.a.a.a_2.a();
                    if(!pic.equals(""))
                        profileImage.setImageBitmap(downloadBitmap(pic));
                    else
                        profileImage.setImageBitmap(downloadBitmap("https://quizhost.example/images/blank_avatar.png"));

                    TextView correctAnswerCount = findViewById(R.id.textView6);
                    correctAnswerCount.setText(correctAnswers);

                    // Both the counts and their wording come from the server: balancelive and
                    // correctanswer are the numbers, and the *Words fields are the text shown
                    // beside them.
                    extraChanceText.setText(balanceliveWords);
                    infoText.setText(correctanswerWords);

                    TextView extraChanceCount = findViewById(R.id.tv_xtrac);
                    extraChanceCount.setText(balancelive);

                    // An empty username keeps whatever label the button had, so a user who never
                    // set a name still has a tappable button.
                    if(!username.equals("")) {
                        usernameButton.setText(username);
                    }
                    //Latest version
                    String newestAppVersion = appversion;
                    String currentAppVersion =null;

                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        currentAppVersion = pInfo.versionName;

                        Logger.info("Trivia","newest app: "+newestAppVersion+" currentVersion:"+currentAppVersion);
                        // A plain string comparison with versionName. Any difference opens the
                        // update prompt, including a server version older than the app, or "1.2"
                        // against "1.2.0".
                        if (!newestAppVersion.equals(currentAppVersion))
                            startActivity(new Intent(DashboardActivity.this, PopupUpdateAppActivity.class));


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // The failure reason is read but not shown. This task fails without a message
                    // to the user.
                    reason = json.getString("reason");
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }

            progressDialog.dismiss();
            hideLoading();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }


    /**
     * Decides which half of the dashboard to show. If a game is running, the quiz id from "data"
     * is stored and the watch button appears. Otherwise the watch button is removed and
     * NextSessionTask is started to fill in the schedule.
     */
    public class CheckStartedTask extends AsyncTask<Void,Void,String> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        CheckStartedTask(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            showLoading();
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchStarted();

        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia",result);
            Boolean mySuccess = false;
            String reason = "";

            try {
                JSONObject json = new JSONObject(result);
                mySuccess = Boolean.valueOf(json.getString("success"));

                if (mySuccess) {
                    // Stored as "quizID", the same key the live SendQuestion handlers use for the
                    // question id.
                    String qid = json.getString("data");
                    setPref("quizID", qid);
                    Button watchButton = findViewById(R.id.btnwatch);
                    watchButton.setVisibility(View.VISIBLE);
                    zlottyText.setVisibility(View.GONE);

                    TextView dash = findViewById(R.id.title_dash);
                    dash.setVisibility(View.VISIBLE);
                    dash.setText(getText(R.string.tx_nextgame));
                    TextView session =findViewById(R.id.tv_nextsession);
                    TextView prize =findViewById(R.id.tv_prize);
                    // Clears the schedule texts, because they describe a future session and one is
                    // already under way.
                    session.setText("");
                    prize.setText("");
                } else {
                    reason = json.getString("reason");
                    // no game running yet: show the next session instead
                    Button watchButton = findViewById(R.id.btnwatch);
                    watchButton.setVisibility(View.GONE);
                    zlottyText.setVisibility(View.VISIBLE);
                    TextView dash = findViewById(R.id.title_dash);
                    dash.setVisibility(View.VISIBLE);
                    dash.setText(getText(R.string.tx_nextgame));
                    // Chained from onPostExecute, so the schedule request starts only after this
                    // reply has been handled.
                    NextSessionTask nextSessionTask = new NextSessionTask(DashboardActivity.this);
                    nextSessionTask.execute();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }

            progressDialog.dismiss();
            hideLoading();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Registers every socket.io handler before connect() is called, so no early event finds a
     * missing handler. The callbacks run on socket.io's event thread, which is why each view
     * change goes through runOnUiThread.
     */
    private void socketIOStuff() {
        //SocketIO stuff
        if (socketMethod.equals("3")) {
            // After each (re)connection the client logs in with the stored JWT; the connect button
            // then hides.
            socketIoClient.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger.info("Trivia", "socketio connected");

                    String jwtToken = getPref("jwt");
                    try {
                        JSONObject logObj = new JSONObject();
                        logObj.put("token", jwtToken);
                        socketIoClient.emit("login", logObj);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // On disconnect it emits "logout" with the JWT and shows the connect button. onResume
            // registers a second disconnect listener that also reopens the socket, so both run.
            socketIoClient.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger.info("Trivia", "socketio disconnected");
                    String jwtToken = getPref("jwt");
                    try {
                        JSONObject logObj = new JSONObject();
                        logObj.put("token", jwtToken);
                        socketIoClient.emit("logout", logObj);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The payload's first argument is expected to be a JSON object with "sender" and
            // "message". It is re-sent as the same "newchatmsg" broadcast the plain websocket
            // uses. A non-object payload fails the cast and is caught.
            socketIoClient.on("UserChat", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger.info("Trivia", "socketio UserChat");
                    Logger.info("Trivia", objects.toString());
                    if (objects != null) {
                        try {
                            JSONObject jsonMessage = (JSONObject) objects[0];
                            String senderName = jsonMessage.getString("sender");
                            String message = jsonMessage.getString("message");
                            Logger.info("Trivia", "sender: " + senderName+" --- message: "+message);

                            Intent intent = new Intent();
                            intent = new Intent("newchatmsg");
                            intent.putExtra("newmsg",message);
                            intent.putExtra("newsender",senderName);
                            LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

            // Every game command arrives on the single "Command" event; commandListener dispatches
            // on its "type" field.
            socketIoClient.on("Command", commandListener);
            socketIoClient.connect();
            //end of SocketIO Stuff
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Logger.info("Trivia","dashboard onCreate");
        // StrictMode exists from API 9 onward. permitAll removes every thread check, including the
        // one that would reject network access from the main thread.
        if(Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        if (socketMethod.equals("3")) {
            socketIOStuff();
        }
        JwtRefreshTask refreshTask = new JwtRefreshTask();
        refreshTask.execute();

        // The coordinates are reset to "0" before PublicIpTask runs, so the later myIP request
        // reports zeros unless another screen writes real values first.
        setPref("latitude","0");
        setPref("longitude","0");
        PublicIpTask publicIpTask = new PublicIpTask();
        publicIpTask.execute();

        // Keeps the display on while the dashboard is visible, so the looping video and live
        // updates are not interrupted by sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        nextSessionText = findViewById(R.id.tv_nextsession);
        prizeText = findViewById(R.id.tv_prize);
        extraChanceText = findViewById(R.id.tv_extrachance);
        infoText = findViewById(R.id.textView5);

        // Its reply supplies "socketaddress", which connectSocket needs. For channels "1" and "2"
        // it also opens the connection.
        RtmpServerTask rtmpTask = new RtmpServerTask();
        rtmpTask.execute();

        CheckStartedTask startedTask = new CheckStartedTask(this);
        startedTask.execute();

        UserDetailsTask userDetailsTask = new UserDetailsTask(this);
        userDetailsTask.execute();
        // Marks the user as logged in for the other screens.
        setPref("loggedin","1");

        profileImage = findViewById(R.id.imageView);
        usernameButton = findViewById(R.id.btnupload);
        usernameButton.setAllCaps(false);
        connectButton = findViewById(R.id.btnConnecting);
        // The manual reconnect follows the selected channel: a new XMPP task, a restarted plain
        // websocket, or socket.io reopened. runOnUiThread runs the body at once here, because
        // click handlers already execute on the main thread.
        connectButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if (socketMethod.equals("1")) {
                   SocketConnectTask socketTask = new SocketConnectTask(DashboardActivity.this);
                   socketTask.execute();
               } else if (socketMethod.equals("2")) {
                   runOnUiThread(new Runnable(){
                       @Override
                       public void run() {
                           restartSocket();
                       }
                   });
               } else if (socketMethod.equals("3")) {
                   runOnUiThread(new Runnable(){
                       @Override
                       public void run() {
                           socketIoClient.open();
                       }
                   });
               }
           }
        });

        zlottyText = findViewById(R.id.zlotty);

        videoView = findViewById(R.id.videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the bundled clip loop forever.
                videoView.start();
            }
        });
        // An android.resource URI points at the raw resource inside this package, so playback
        // needs no file or network access.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bee);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.start();

        // pick a new profile image; it is uploaded in onActivityResult
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under request code 100. That method
                // accepts only this code.
                Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                // Always show the chooser (if there are multiple options available)
                startActivityForResult(Intent.createChooser(intent, "Select Image From Gallery"), 100);
            }
        });

        // Renaming happens in a popup. It broadcasts "updateusername", which reloads details
        // through updateUserReceiver.
        usernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, PopUpUsernameActivity.class);
                startActivity(intent);
            }
        });


        inviteButton = findViewById(R.id.btn_invite);

        settingsIcon = findViewById(R.id.imgsetting);
        settingsIcon.setOnClickListener(new View.OnClickListener(                               ) {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        balanceIcon = findViewById(R.id.imgbalance);
        balanceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, MyBalanceActivity.class);
                startActivity(intent);
            }
        });

        leaderboardIcon = findViewById(R.id.imgleaderboard);
        leaderboardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, LeaderboardActivity.class);
                startActivity(intent);
            }
        });



        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = getPref("username");

                Intent intent = new Intent(  DashboardActivity.this, InviteActivity.class);
                startActivity(intent);

            }
        });

        phoneNumber = getPref("phonenumber");
        countryCode = getPref("countrycode");

        //Watch Button
        watchButton = findViewById(R.id.btnwatch);
        watchButton.setVisibility(View.INVISIBLE);
        // With the XMPP channel the quiz opens only while that connection is up. With the other
        // channels it opens unconditionally.
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (socketMethod.equals("1")) {
                    if (xmppConnection.isConnected()) {
                        Logger.info("Trivia","---> try to disconnect");
                        Intent intent = new Intent( DashboardActivity.this, QuizActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent( DashboardActivity.this, QuizActivity.class);
                    startActivity(intent);
                }
            }
        });



        reminderIcon = findViewById(R.id.btnReminder);
        reminderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, ReminderActivity.class);
                startActivity(intent);
            }
        });

        // Clears the previous question and answer so the quiz screen cannot show stale text before
        // a new question arrives.
        setPref("question","");
        setPref("ansA","");
        setPref("ansB","");
        setPref("ansC","");
        setPref("quizAns","");

        // The token is read back from preferences; something outside this activity stores it. When
        // it is empty, no registration request is made.
        deviceToken = getPref("devicetoken");

        Logger.info("Trivia","dashboard devicetoken: " + deviceToken);
        if (!deviceToken.equals("")) {
            //store device token
            sendDeviceToken(deviceToken);
        }

        // Created on the main thread, so posts from socket threads run on the UI thread.
        uiHandler = new Handler();
        // 20 quick taps on the logo open the quiz
        final ImageView trainingLogo = findViewById(R.id.imageView5);
        // Counts rapid taps on the logo. A press held longer than the tap timeout resets the
        // count. A tap within the double-tap timeout of the previous one adds one; otherwise
        // counting restarts at 1. Reaching exactly 20 opens the quiz. A pause after 19 taps puts
        // the next tap back at 1.
        trainingLogo.setOnTouchListener(new View.OnTouchListener()
        {
            Handler mHandler = new Handler();
            int numberOfTaps = 0;
            long lastTapTimeMs = 0;
            long touchDownMs = 0;

            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:

                        touchDownMs = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Each release cancels anything still pending, such as the log scheduled
                        // at two taps, so only the latest tap sequence can act.
                        mHandler.removeCallbacksAndMessages(null);

                        if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout())
                        {
                            //it was not a tap
                            numberOfTaps = 0;
                            lastTapTimeMs = 0;
                            break;
                        }

                        if (numberOfTaps > 0
                                && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout())
                        {
                            numberOfTaps += 1;
                        } else
                        {
                            numberOfTaps = 1;
                        }

                        lastTapTimeMs = System.currentTimeMillis();

                        // The check is for exactly 20, so taps 21 and later do nothing until the
                        // count resets.
                        if (numberOfTaps == 20)
                        {
                            Logger.info("Trivia","triple Tap Dashboard");
                            Intent intent = new Intent(DashboardActivity.this, QuizActivity.class);
                            startActivity(intent);
                        }else if (numberOfTaps == 2) {
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Logger.info("Trivia","Double Tap Dashboard");
                                }
                            }, ViewConfiguration.getDoubleTapTimeout());
                        }
                        break;
                }
                // Returning true consumes every touch on the logo, so no click listener on this
                // view would fire.
                return true;
            }
        });

        // The flag is set to "0" just before the check, so the loop is always scheduled here. Once
        // running, it marks the flag "1" and re-posts itself every 20000 ms.
        setPref("runupdateonlineuser","0");
        delayHandler = new Handler();
        if (getPref("runupdateonlineuser").equals("0")) {
            delayHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Each tick broadcasts "updateonlineuser" so listeners reread "onlineusers".
                    // The loop runs until onDestroy removes all delayHandler callbacks.
                    setPref("runupdateonlineuser","1");
                    Intent intent = new Intent("updateonlineuser");
                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                    delayHandler.postDelayed(this, 20000);

                }
            }, 20000);
        }


        // Another screen's "updateusername" broadcast triggers a full reload of user details,
        // including the avatar download.
        updateUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia","received broadcast: "+intent.toString());
                if (intent.getAction().equals("updateusername")){
                    usernameChanged = false;
                    UserDetailsTask userTask = new UserDetailsTask(DashboardActivity.this);
                    userTask.execute();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateUserReceiver,
                new IntentFilter("updateusername"));

        // Lets a chat screen send through whichever connection this activity holds. The text
        // travels in the "msg" extra.
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia","received broadcast: "+intent.toString());
                if (intent.getAction().equals("sendChat")){
                    String message = intent.getExtras().getString("msg");
                    sendChat(message);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter("sendChat"));

        // Only the plain websocket responds to this. closeSocket does nothing for socket.io or
        // XMPP.
        closeSocketReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia","received broadcast: "+intent.toString());
                if (intent.getAction().equals("closeSocket")){
                    closeSocket();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(closeSocketReceiver,
                new IntentFilter("closeSocket"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        videoView.pause();
        delayHandler.removeCallbacksAndMessages(null);

        if (socketMethod.equals("1")) {
            try {
                xmppConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.info("Trivia","ondestroy dashboard disconnecting");
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateUserReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(chatReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeSocketReceiver);

        //SocketIO
        if (socketMethod.equals("3")) {
            // off() removes every listener before disconnecting. Otherwise the disconnect handlers
            // would run on this deliberate close, emitting "logout" and calling open() again.
            socketIoClient.off();
            socketIoClient.disconnect();
        }

    }

    private Emitter.Listener noOpListener;
    private Emitter.Listener commandListener;
    /**
     * Keeps the disconnect listener added by the latest onResume, so the next resume can remove it
     * before adding another.
     */
    private Emitter.Listener reconnectListener;
    /**
     * Drives the repeating online-user broadcast. onCreate assigns it and onDestroy clears its
     * queue.
     */
    private Handler delayHandler;
    /**
     * Created in the instance initializer below, which runs during construction, before onCreate.
     * socketIOStuff and onResume can therefore use it without a null check, unless the server URL
     * fails to parse.
     */
    private io.socket.client.Socket socketIoClient;

    {
        try {
            // The options allow websocket transport only and automatic reconnection with a 500 ms
            // base delay. If URISyntaxException is thrown, the client stays null.
            io.socket.client.IO.Options opts = new io.socket.client.IO.Options();
            opts.transports = transports;
            opts.reconnection = true;
            opts.reconnectionDelay = 500L;
            socketIoClient = io.socket.client.IO.socket(Constants.serverUrl, opts);
        } catch (URISyntaxException e) {
            Logger.info("Trivia","socketio error");
            e.printStackTrace();
        }
        noOpListener = new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                DashboardActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        // Dispatches socket.io "Command" events. It runs the same types as
        // SocketListener.onMessage, but already on the UI thread via runOnUiThread. HidePopup,
        // SyncVideo and Chat reach the default branch and are ignored on this channel; chat
        // arrives through the separate UserChat event.
        commandListener = new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                DashboardActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null argument array is ignored. An empty array throws on
                            // objects[0], and the general catch handles it.
                            if (objects == null) {
                                return;
                            } else {
                                Logger.info("Trivia", "onCommandListener: " + objects[0].toString());
                            }
                            JSONObject jsonMessage = (JSONObject)objects[0];
                            String messageType = jsonMessage.getString("type");
                            switch(messageType) {
                                case "ResetCanContinue":
                                    setPref("canContinue","1");
                                    setPref("eliminatedShown","0");
                                    setPref("useExtraChance","0");
                                    break;
                                case "CanContinue":

                                    // Declared in this case, the variable stays in scope for the
                                    // later cases of the switch. Each of them assigns it before
                                    // use.
                                    Intent intent = new Intent(DashboardActivity.this, QuizActivity.class);
                                    startActivity(intent);
                                    break;
                                case "NextSession":
                                    // Already on the UI thread, this posts once more through
                                    // uiHandler, so the view update runs after the current message
                                    // finishes.
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            String publishDate = null,prize = null,onlineUsers = null;
                                            try {
                                                publishDate = jsonMessage.getString("publishDate");
                                                prize = jsonMessage.getString("prize");
                                                onlineUsers = jsonMessage.getString("onlineUsers");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            setPref("onlineusers",onlineUsers);
                                            Intent intent = new Intent("updateonlineuser");
                                            LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);

                                            watchButton.setVisibility(View.INVISIBLE);
                                            nextSessionText.setVisibility(View.VISIBLE);
                                            prizeText.setVisibility(View.VISIBLE);
                                            zlottyText.setVisibility(View.VISIBLE);
                                            prizeText.setText(prize);
                                            // A literal "..." is shown unparsed. Other values go
                                            // from UTC "yyyy-MM-dd HH:mm:ss" to local "dd/MM
                                            // HH:mm".
                                            if(!publishDate.equals("...")) {
                                                SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                                SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH);
                                                dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                String formatedNextSession = null;
                                                try {
                                                    formatedNextSession = dateFormat3.format(dateFormat2.parse(publishDate));
                                                    nextSessionText.setText(formatedNextSession);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }else{
                                                nextSessionText.setText(publishDate);
                                            }
                                        }
                                    });

                                    break;
                                case "OnGoing":
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            String onlineUsers = null;
                                            // Unlike NextSession, no "updateonlineuser" broadcast
                                            // follows. The stored count is picked up on the next
                                            // 20-second tick.
                                            watchButton.setVisibility(View.VISIBLE);
                                            nextSessionText.setVisibility(View.INVISIBLE);
                                            prizeText.setVisibility(View.INVISIBLE);
                                            zlottyText.setVisibility(View.INVISIBLE);
                                            try {
                                                onlineUsers = jsonMessage.getString("onlineUsers");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            setPref("onlineusers",onlineUsers);

                                        }
                                    });

                                    break;
                                case "SendQuestion": {
                                    // All question fields start as null and are read in one try.
                                    // If a key is missing, that field and every later one are
                                    // stored as null, which removes those preference keys.
                                    String question = null,ansA = null,ansB = null,ansC = null,questionId = null,quizIdSession = null,totalQuestion = null,lastQuestion = null,delay = null;
                                    try {
                                        question = jsonMessage.getString("question");
                                        ansA = jsonMessage.getString("ansA");
                                        ansB = jsonMessage.getString("ansB");
                                        ansC = jsonMessage.getString("ansC");
                                        questionId = jsonMessage.getString("questionId");
                                        quizIdSession = jsonMessage.getString("quizIDSession");
                                        totalQuestion = jsonMessage.getString("totalQuestion");
                                        lastQuestion = jsonMessage.getString("lastQuestion");
                                        delay = jsonMessage.getString("delay");
                                        jsonMessage.getString("timestamp");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The answer marker is reset before the new question is
                                    // stored, so the quiz screen does not carry the previous
                                    // choice into this question.
                                    setPref("userAnswer","0");
                                    setPref("question",question);
                                    setPref("ansA",ansA);
                                    setPref("ansB",ansB);
                                    setPref("ansC",ansC);
                                    setPref("quizID",questionId);
                                    setPref("quizIDSession",quizIdSession);
                                    setPref("nofQuestion",totalQuestion);
                                    setPref("lastQuestion",lastQuestion);
                                    setPref("delay",delay);

                                    intent = new Intent("showquestion");
                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                                    break;
                                }
                                case "ToDashboard":
                                    intent = new Intent("todashboard");
                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                                    break;
                                case "TechnicalDifficulties":
                                    intent = new Intent("techDifficulties");
                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                                    break;
                                case "ShowWinner":
                                    intent = new Intent("showWin");
                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                                    break;
                                case "FinishQuiz":
                                    intent = new Intent("finish_quiz");
                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                                    break;
                                case "ShowStat": {
                                    // Statistics from the server: per-option counts and
                                    // percentages, plus the original question, options and correct
                                    // answer. They are stored under the keys the statistics view
                                    // reads, before "showstatistic" is broadcast.
                                    String countA = null,countB = null,countC = null,percentA = null,percentB = null,percentC = null, question= null,ansA = null,ansB = null,ansC = null,quizAns = null;
                                    try {
                                        countA = jsonMessage.getString("countA");
                                        countB = jsonMessage.getString("countB");
                                        countC = jsonMessage.getString("countC");
                                        percentA = jsonMessage.getString("percentA");
                                        percentB = jsonMessage.getString("percentB");
                                        percentC = jsonMessage.getString("percentC");
                                        question = jsonMessage.getString("question");
                                        ansA = jsonMessage.getString("ansA");
                                        ansB = jsonMessage.getString("ansB");
                                        ansC = jsonMessage.getString("ansC");
                                        quizAns = jsonMessage.getString("quizAns");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    setPref("statA", countA);
                                    setPref("statB", countB);
                                    setPref("statC", countC);
                                    setPref("percentA", percentA);
                                    setPref("percentB", percentB);
                                    setPref("percentC", percentC);
                                    setPref("oriquestion", question);
                                    setPref("oriansa", ansA);
                                    setPref("oriansb", ansB);
                                    setPref("oriansc", ansC);
                                    setPref("quizAns", quizAns);

                                    intent = new Intent("showstatistic");
                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK && null != data && null != data.getData()) {

            Uri selectedGalleryImageUri = data.getData();

            try {
                selectedBitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), selectedGalleryImageUri);
                Logger.debug("Trivia",String.valueOf(selectedBitmap));
                //Captured Bitmap Scaling
                selectedBitmap = scaleBitmap(selectedBitmap, 1500.0f, false);
                ImageView imageView = findViewById(R.id.imageView);
                imageView.setImageBitmap(selectedBitmap);
                // Touches are blocked from here until the upload task's onPostExecute clears the
                // flag. Setting the flag again in the task's onPreExecute has no further effect.
                showLoading();
                uploadImage();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Encodes selectedBitmap as PNG. For that lossless format the quality value 100 is ignored.
     * The bytes are Base64 text with line breaks every 76 characters, about four characters for
     * every three bytes. A background task then posts the text as a form field.
     */
    public void uploadImage(){
        Logger.info("Trivia","ImageUploadToServerFunction");
        ByteArrayOutputStream byteArrayOutputStreamObject ;
        byteArrayOutputStreamObject = new ByteArrayOutputStream();

        selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStreamObject);

        byte[] byteArrayVar = byteArrayOutputStreamObject.toByteArray();

        // Declared final so the local task class below can capture it.
        final String ConvertImage = Base64.encodeToString(byteArrayVar, Base64.DEFAULT);

        // A local class, so doInBackground can read ConvertImage and the activity's fields
        // directly.
        class UploadImageTask extends AsyncTask<Void,Void,String> {
            private ProgressDialog progressDialog = null;
            private Context context = null;
            UploadImageTask(Context context) {
                this.context = context;
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getText(R.string.tx_pleasewait));
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                SharedPreferences prefs = getSharedPreferences(
                        Constants.prefsName, Context.MODE_PRIVATE);

                // Names the image after the account: country code plus phone number, the same pair
                // used in the user-details URL.
                String imageName = getPref("countrycode")+getPref("phonenumber");

                HttpPostHelper postHelper = new HttpPostHelper();
                HashMap<String, String> hashMap = new HashMap<>();

                hashMap.put(imageFieldName,ConvertImage);
                hashMap.put("imagename",imageName);
                Logger.info("Trivia","doinbackground: "+imageName);

                // The upload goes through HttpPostHelper, which URL-encodes the Base64 text. Its
                // line breaks become %0A and each "+" becomes %2B.
                String finalResult = postHelper.post(uploadUrl,hashMap);

                return finalResult;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                Logger.info("Trivia","Upload result: "+result);
                Boolean mySuccess = false;
                String reason = "";

                try {
                    JSONObject json = new JSONObject(result);
                    mySuccess = Boolean.valueOf(json.getString("success"));
                    reason = json.getString("reason");
                    ToastHelper.showToast(getApplicationContext(), reason);

                    progressDialog.dismiss();
                    hideLoading();

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    hideLoading();
                }
            }
        }

        UploadImageTask uploadImageTask = new UploadImageTask(this);
        uploadImageTask.execute();

    }

    // Sends POST requests with url-encoded form parameters
    public class HttpPostHelper {

        /**
         * This method builds the url encoded parameters using the provided hash map
         * @param   parameters    Hash map (Map<String, String>) with parameters' names as keys
         *                        and parameters' values as values.
         */
        private String buildQuery(HashMap<String, String> parameters) throws UnsupportedEncodingException {
            StringBuilder resultQuery = new StringBuilder();
            // Resets the shared separator flag. Without this, the second request would start with
            // "&". For example, {a: "1 2", b: "x&y"} yields "a=1+2&b=x%26y", with the order
            // following HashMap iteration.
            isFirstParam = true;

            // Iterating over all parameters
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (isFirstParam)
                    isFirstParam = false;
                else
                    resultQuery.append("&");

                resultQuery.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
                resultQuery.append("=");
                resultQuery.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }

            return resultQuery.toString();
        }


        /**
         * This method sends the POST request to the specified url with provided parameters
         * and returns the response body, or an empty string on failure.
         * @param   url    Url, where POST request will be sent.
         * @param   parameters    Parameters to send, url encoded by this method.
         */
        public String post(String url, HashMap<String, String> parameters) {
            // Returns the response body with its line breaks removed. An empty string comes back
            // for any status other than 200 and for any exception.
            StringBuilder result=new StringBuilder();

            try {
                URL urlObject = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
                // Connecting and each read may each take up to 19 seconds before an exception ends
                // the request with an empty result.
                connection.setReadTimeout(19000);
                connection.setConnectTimeout(19000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(parameters));
                writer.flush();
                writer.close();
                os.close();

                int responseCode=connection.getResponseCode();

                // HttpsURLConnection inherits HTTP_OK (200) from HttpURLConnection. Any other
                // status, including redirects and 201, returns "" without reading the body.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        result.append(line);
                    }
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result.toString();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.info("Trivia","back btn pressed");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.info("Trivia","dashboard onPause");

    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.requestFocus();
        videoView.start();
        JwtRefreshTask refreshTask = new JwtRefreshTask();
        refreshTask.execute();
        if (reconnectListener != null)
            socketIoClient.off("disconnect", reconnectListener);
        socketIoClient.on("disconnect", reconnectListener = new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Logger.info("Trivia", "socketio disconnected - resume");
                getPref("jwt");
                try {
                    socketIoClient.open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs the XMPP ("1") connection. It connects, tries to create the account and logs in. On
     * success it installs a chat listener that turns pipe-delimited server messages into
     * preferences and broadcasts. onPostExecute starts a new attempt whenever login did not
     * succeed.
     */
    private class SocketConnectTask extends AsyncTask<String,Integer,String>{
        private ProgressDialog progressDialog=null;
        private Context context=null;
        String authResult="false";
        SocketConnectTask(Context context) { this.context = context; }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {

            // Rereads the account pair so that each attempt uses the latest stored number.
            phoneNumber = getPref("phonenumber");
            countryCode = getPref("countrycode");

            // These calls change Smack's global mechanism lists. PLAIN is allowed and DIGEST-MD5
            // and SCRAM-SHA-1 are excluded, which makes PLAIN the mechanism negotiated. Every
            // Smack connection in the process is affected.
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");

            // The account name is country code plus phone number at the service domain. The port
            // is 5222, and debugging follows Constants.debugFlagUnused.
            org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration xmppConfig = org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
                    .builder()
                    .setUsernameAndPassword(countryCode+phoneNumber+"@quizhost.example", "XMPP_PASSWORD_PLACEHOLDER")
                    .setServiceName("quizhost.example")
                    .setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled)
                    .setPort(5222)
                    .setHost("quizhost.example")
                    .setDebuggerEnabled(Constants.debugFlagUnused)
                    .build();


            xmppConnection = new org.jivesoftware.smack.tcp.XMPPTCPConnection(xmppConfig);
            // A reply timeout of 10000 ms applies to each request on the connection. The ping
            // manager pings every 300 seconds to keep the connection alive.
            xmppConnection.setPacketReplyTimeout(10000L);
            org.jivesoftware.smackx.ping.PingManager.getInstanceFor(xmppConnection).setPingInterval(300);
            try {
                // A failed connect is only logged. The steps below then run against an unconnected
                // session, and login fails into the empty catch with authResult still "false",
                // which leads to a retry.
                xmppConnection.connect();
                if(xmppConnection.isConnected()) {
                    Logger.info("Trivia","---> connected done");
                }
            } catch (SmackException | XMPPException | IOException e) {
                Logger.info("Trivia",e.toString());
            }

            try{
                // Tries to register the account on every attempt. When the account already exists,
                // the error is logged and the code goes on to log in.
                org.jivesoftware.smackx.iqregister.AccountManager accountManager = org.jivesoftware.smackx.iqregister.AccountManager.getInstance(xmppConnection);
                accountManager.sensitiveOperationOverInsecureConnection(true);
                accountManager.createAccount(countryCode+phoneNumber, "XMPP_PASSWORD_PLACEHOLDER");
            }catch (SmackException | XMPPException e) {
                Logger.info("Trivia","REGISTER ERROR: "+e.toString());
            }

            try {
                xmppConnection.login();

                if (xmppConnection.isAuthenticated()) {
                    authResult="true";
                    Logger.info("Trivia", "---> Auth done");

                    uiHandler.post(new Runnable() {
                        public void run() {
                            connectButton.setVisibility(View.GONE);
                        }
                    });

                    // One message listener is added to each chat that Smack creates. All server
                    // commands are parsed inside that listener.
                    org.jivesoftware.smack.chat.ChatManager.getInstanceFor(xmppConnection)
                            .addChatListener(new org.jivesoftware.smack.chat.ChatManagerListener() {
                                @Override
                                public void chatCreated(org.jivesoftware.smack.chat.Chat chat2, boolean createdLocally) {
                                    chat2.addMessageListener(new org.jivesoftware.smack.chat.ChatMessageListener() {
                                        @Override
                                        public void processMessage(org.jivesoftware.smack.chat.Chat chat, org.jivesoftware.smack.packet.Message message) {
                                            Logger.info("Trivia","Received message: "
                                                    + (message != null ? message.getBody(): "NULL"));
                                            // messages are "command|field|field|..."
                                            try {
                                                // The first token is the command, and later tokens
                                                // are fields in a fixed order. StringTokenizer skips
                                                // empty tokens, so an empty field shifts every later
                                                // field left by one. For example,
                                                // "q:Capital?|A|B|C|B|7|3|12|0|5|ts" gives question
                                                // "Capital?", answers A, B and C, correct answer B,
                                                // id 7, session 3, 12 questions, last flag 0, delay
                                                // 5.
                                                String getmsg = message.getBody();
                                                Logger.info("Trivia","getmsg: "+getmsg);

                                                StringTokenizer tokenizer = new StringTokenizer(getmsg,"|");
                                                String command = tokenizer.nextToken();
                                                // The same command is tested again further down,
                                                // where it also sets canContinue to "1". The quiz
                                                // screen opens and the flag is stored on the same
                                                // message.
                                                if (command.equals("canCont:ok")){

                                                    Intent gotoQuiz = new Intent(DashboardActivity.this, QuizActivity.class);
                                                    startActivity(gotoQuiz);

                                                }
                                                if (command.equals("nextSession:ok")){
                                                    // The tokens are read later inside the posted
                                                    // runnable, on the main thread. The outer try does
                                                    // not cover them there, so a short message throws at
                                                    // that point instead of being caught here.
                                                    uiHandler.post(new Runnable() {
                                                        public void run() {
                                                            String nextSession = tokenizer.nextToken();
                                                            String prize = tokenizer.nextToken();
                                                            String onlineUsers = tokenizer.nextToken();
                                                            setPref("onlineusers",onlineUsers);
                                                            Intent intent = new Intent("updateonlineuser");
                                                            LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);

                                                            watchButton.setVisibility(View.INVISIBLE);
                                                            nextSessionText.setVisibility(View.VISIBLE);
                                                            prizeText.setVisibility(View.VISIBLE);
                                                            zlottyText.setVisibility(View.VISIBLE);
                                                            prizeText.setText(prize);
                                                            // Like the JSON channels, the literal "..." is shown
                                                            // as it is and any other value is converted from
                                                            // UTC.
                                                            if(!nextSession.equals("...")) {
                                                                SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                                                SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH);
                                                                dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                                String formatedNextSession = null;
                                                                try {
                                                                    formatedNextSession = dateFormat3.format(dateFormat2.parse(nextSession));
                                                                    nextSessionText.setText(formatedNextSession);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                            }else{
                                                                nextSessionText.setText(nextSession);
                                                            }
                                                        }
                                                    });

                                                }
                                                if (command.equals("onGoing:ok")){
                                                    uiHandler.post(new Runnable() {
                                                        public void run() {
                                                            watchButton.setVisibility(View.VISIBLE);
                                                            nextSessionText.setVisibility(View.INVISIBLE);
                                                            prizeText.setVisibility(View.INVISIBLE);
                                                            zlottyText.setVisibility(View.INVISIBLE);
                                                            // skip the ongoing and ended quiz ids
                                                            tokenizer.nextToken();
                                                            tokenizer.nextToken();
                                                            String onlineUsers = tokenizer.nextToken();
                                                            setPref("onlineusers",onlineUsers);

                                                        }
                                                    });

                                                }


                                                if (command.equals("canCont:ok")){
                                                    setPref("canContinue","1");
                                                    Logger.info("Trivia","dashboard change canContinue 1 line 638");

                                                }
                                                if (command.equals("toDash:ok")){
                                                    Intent intent = new Intent("todashboard");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(intent);
                                                }

                                                // A contains test: any command token with "q:"
                                                // anywhere is treated as a question. The question
                                                // text is everything after the first two characters,
                                                // and a "|" inside the text would split it.
                                                if(command.contains("q:")) {

                                                    String ansA = tokenizer.nextToken();
                                                    String ansB = tokenizer.nextToken();
                                                    String ansC = tokenizer.nextToken();
                                                    String answer = tokenizer.nextToken();
                                                    String questionId =  tokenizer.nextToken();
                                                    String quizIdSession = tokenizer.nextToken();
                                                    String totalQuestion = tokenizer.nextToken();
                                                    String lastQuestion = tokenizer.nextToken();
                                                    String delay = tokenizer.nextToken();
                                                    // timestamp, unused
                                                    tokenizer.nextToken();

                                                    setPref("userAnswer","0");
                                                    // substring(2) drops the "q:" prefix. This channel
                                                    // also stores the correct answer under "quizAns"
                                                    // when the question is sent, while the JSON channels
                                                    // store it only with the statistics.
                                                    String question = command.substring(2, command.length());
                                                    setPref("question",question);
                                                    setPref("ansA",ansA);
                                                    setPref("ansB",ansB);
                                                    setPref("ansC",ansC);
                                                    setPref("quizAns",answer);
                                                    setPref("quizID",questionId);
                                                    setPref("quizIDSession",quizIdSession);
                                                    setPref("nofQuestion",totalQuestion);
                                                    setPref("lastQuestion",lastQuestion);
                                                    setPref("delay",delay);

                                                    Intent showquestion = new Intent("showquestion");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showquestion);

                                                }

                                                if(command.contains("hidePop:")) {

                                                    Intent popupEliminate = new Intent("finish_popup");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(popupEliminate);
                                                }

                                                if(command.contains("stat:")) {

                                                    // The first count shares its token with the command.
                                                    // For "stat:10|20|..." substring(5) gives "10", and
                                                    // the next tokens supply the remaining counts,
                                                    // percentages, original question, options and
                                                    // answer.
                                                    String statA = command.substring(5, command.length());
                                                    String statB = tokenizer.nextToken();
                                                    String statC = tokenizer.nextToken();
                                                    String percentA = tokenizer.nextToken();
                                                    String percentB = tokenizer.nextToken();
                                                    String percentC = tokenizer.nextToken();
                                                    String oriquestion = tokenizer.nextToken();
                                                    String oriansA = tokenizer.nextToken();
                                                    String oriansB = tokenizer.nextToken();
                                                    String oriansC = tokenizer.nextToken();
                                                    String quizAns = tokenizer.nextToken();

                                                    setPref("statA",statA);
                                                    setPref("statB",statB);
                                                    setPref("statC",statC);
                                                    setPref("percentA",percentA);
                                                    setPref("percentB",percentB);
                                                    setPref("percentC",percentC);
                                                    setPref("oriquestion",oriquestion);
                                                    setPref("oriansa",oriansA);
                                                    setPref("oriansb",oriansB);
                                                    setPref("oriansc",oriansC);
                                                    setPref("quizAns",quizAns);

                                                    Intent showstat = new Intent("showstatistic");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showstat);

                                                }
                                                if(command.contains("finish:")) {
                                                    Intent finishQuiz = new Intent("finish_quiz");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(finishQuiz);
                                                }
                                                if(command.contains("showWin:")) {
                                                    Intent listWinner = new Intent("showWin");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(listWinner);
                                                }
                                                if(command.contains("syncVid:")) {
                                                    Intent quizVideo = new Intent("syncVid");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(quizVideo);
                                                }
                                                if(command.contains("techDifficulties:")) {
                                                    Intent tech = new Intent("techDifficulties");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(tech);
                                                }

                                            }
                                            catch(Exception e){ System.out.println("Error "+e.getMessage()); }


                                        }
                                    });

                                    Logger.info("Trivia",chat2.toString());
                                }
                            });

                } else {
                    // Connected but not authenticated: the button shows the second connecting
                    // text. authResult stays "false", so onPostExecute starts another attempt.
                    Logger.info("Trivia", "---> second attempt");
                    uiHandler.post(new Runnable() {
                        public void run() {
                            String connectingText= getResources().getString(R.string.tx_connecting2);
                            connectButton.setVisibility(View.VISIBLE);
                            connectButton.setText(connectingText);
                        }
                    });

                }



            } catch (SmackException | XMPPException | IOException e) {

            }

            return authResult;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia","postexe: "+result);
            // There is no limit or delay: each failed attempt immediately queues a new task with
            // its own progress dialog until login succeeds.
            if (result.equals("false")) {
                SocketConnectTask mySocketTask = new SocketConnectTask(DashboardActivity.this);
                mySocketTask.execute();
            }
            progressDialog.dismiss();
            hideLoading();
        }
    }

    /**
     * Replaces the stored JWT with a fresh one. It runs at startup and on each resume. Other
     * requests read "jwt" from preferences at their own background time, so they use whichever
     * token is stored at that moment.
     */
    public class JwtRefreshTask extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return refreshJwt();
        }

        @Override
        protected void onPostExecute(String result) {
            // the response carries the token, so it is not logged
            Logger.info("Trivia","refreshJwt response received");
            Boolean mySuccess = false;
            String reason = "";

            try {
                JSONObject json = new JSONObject(result);
                mySuccess = Boolean.valueOf(json.getString("success"));

                if (mySuccess) {
                    String jwt = json.getString("jwt");
                    // The new token replaces the old one only when the server reports success. On
                    // failure the old token stays and the reason is shown as a toast.
                    setPref("jwt", jwt);
                } else {
                    reason = json.getString("reason");
                    ToastHelper.showToast(getApplicationContext(), reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Its reply provides the stream server ("data") and the plain socket address. optString yields
     * "" for a missing key. Both values are stored only on success. Channel "3" is not started
     * here because onCreate already connects socket.io.
     */
    public class RtmpServerTask extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchRtmpServer();
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia",result);
            Boolean mySuccess = false;
            String reason = "";

            try {
                JSONObject json = new JSONObject(result);
                mySuccess = Boolean.valueOf(json.getString("success"));
                String rtmpServer = json.optString("data");
                String socketaddress = json.optString("socketaddress");

                if (mySuccess) {
                    setPref("rtmpServer", rtmpServer);
                    setPref("socketaddress",socketaddress);
                    Logger.info("Trivia","rtmpserver: "+rtmpServer);
                    // Starting XMPP or the plain socket here, after "socketaddress" is stored,
                    // keeps connectSocket from reading an empty address at startup.
                    if (socketMethod.equals("1")) {
                        SocketConnectTask mySocketTask = new SocketConnectTask(DashboardActivity.this);
                        mySocketTask.execute();
                    } else if (socketMethod.equals("2")) {
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                connectSocket();
                            }
                        });
                    }

                } else {
                    reason = json.getString("reason");
                    ToastHelper.showToast(getApplicationContext(), reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Authenticates with the current token and returns the raw reply, which holds the new token.
     * That is why the reply is not logged here.
     */
    public String refreshJwt() {
        String jwtToken = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String result = webreq.get("https://quizhost.example/api/v3/refreshJwt",jwtToken);
        // the response carries the token, so it is not logged
        Logger.info("Trivia","WebRequest: refreshJwt");

        return result;
    }

    /**
     * Looks up the device's public address and then reports it. The "ip" preference is written
     * before MyIpTask starts, so fetchMyIp reads the new value.
     */
    public class PublicIpTask extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchPublicIp();
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia",result);
            try {
                JSONObject json = new JSONObject(result);
                String ip = json.getString("ip");
                // An empty address stops the chain, so no report is sent.
                if (!ip.equals("")) {
                    setPref("ip",ip);
                    MyIpTask myIp = new MyIpTask();
                    myIp.execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info("Trivia",e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Sends the stored address, coordinates and account to the server. The reply is only logged.
     */
    public class MyIpTask extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchMyIp();
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.info("Trivia",result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Background half of RtmpServerTask. The reply's "data" and "socketaddress" fields are read in
     * its onPostExecute.
     */
    public String fetchRtmpServer() {
        String jwtToken = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String result = webreq.get("https://quizhost.example/api/v3/rtmpServer",jwtToken);
        Logger.info("Trivia","WebRequest: "+result);

        return result;
    }

    public String fetchPublicIp() {
        // No token is sent because this request goes to a public IP lookup service rather than the
        // game server.
        String jwtToken = "";
        WebRequest webreq = new WebRequest();
        String result = webreq.get("https://api.ipify.org/?format=json",jwtToken);
        Logger.info("Trivia","WebRequest: "+result);

        return result;
    }
    /**
     * Reads everything from preferences: the "ip" stored by PublicIpTask and the coordinates reset
     * in onCreate. It sends them with the joined phone number as form fields through
     * WebRequest.sendRequest, authenticated with the stored JWT.
     */
    public String fetchMyIp() {
        String myCountryCode = getPref("countrycode");
        String myPhoneNumber = getPref("phonenumber");
        String myIp = getPref("ip");
        String myLatitude = getPref("latitude");
        String myLongitude = getPref("longitude");

        HashMap map=new HashMap();
        map.put("phonenumber",myCountryCode+myPhoneNumber);
        map.put("ip", myIp);
        map.put("latitude", myLatitude);
        map.put("longitude", myLongitude);

        String jwtToken = getPref("jwt");


        WebRequest webreq = new WebRequest();
        String result = webreq.sendRequest("https://quizhost.example/api/v3/myIP",2,map, jwtToken);
        Logger.info("Trivia","WebRequest: "+result);

        return result;
    }

    /**
     * Sends the account number, the current deviceToken field, the previously stored token under
     * "olddevicetoken" and the flag android=1. RegisterTokenTask then stores the current token as
     * the new previous value.
     */
    public String registerToken() {
        String myCountryCode = getPref("countrycode");
        String myPhoneNumber = getPref("phonenumber");
        String oldDeviceToken = getPref("devicetoken");


        HashMap map=new HashMap();
        map.put("phonenumber",myCountryCode+myPhoneNumber);
        map.put("devicetoken", deviceToken);
        map.put("olddevicetoken",oldDeviceToken);
        map.put("android","1");


        String jwtToken = getPref("jwt");

        WebRequest webreq = new WebRequest();
        String result = webreq.sendRequest("https://quizhost.example/api/v3/registertoken",2,map, jwtToken);
        Logger.info("Trivia","registertoken: "+map.toString());

        Logger.info("Trivia",result);

        return result;
    }



}
