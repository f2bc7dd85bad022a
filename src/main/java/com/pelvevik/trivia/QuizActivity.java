/*
 * Runs one live trivia round on a single screen. It plays a video stream through PlayerApi on a
 * SurfaceView. Local broadcasts open question, statistic, elimination, late-join and winner
 * popups, and chat messages are buffered before they show. Server calls run in AsyncTasks:
 * doInBackground calls a fetch or send method, and onPostExecute passes the JSON reply to a handle
 * method on the main thread. Round state lives in SharedPreferences string keys such as
 * canContinue, userAnswer, useExtraChance and eliminatedShown, which onCreate resets first.
 * Playback needs StreamTask's URL: initPlayer adds the surface, and surfaceCreated calls
 * startPlayer.
 */
package com.pelvevik.trivia;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.media.player.RenderOptions;
import com.media.player.PlayerApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the PlayerApi.PlayerCallback for its own player, so connection, data and event
 * callbacks arrive here and are filtered by playerConnectionId.
 */
public class QuizActivity extends AppCompatActivity implements PlayerApi.PlayerCallback {
    /**
     * Created in initPlayer only after the stream URL arrives, so it is null until handleStream
     * succeeds; startPlayer takes its surface from here.
     */
    SurfaceView surfaceView;
    private Button sendChatButton;
    public RecyclerView chatList;
    /**
     * Grows with every drained chat message; addChatMessage builds a fresh MessageAdapter over
     * this whole list each time.
     */
    public List<ChatMessage> chatMessages;
    private EditText chatInput;
    /**
     * Parallel queue with bufferedMessages: entry i of each belongs to the same chat message.
     * bufferChat appends to both and the chatTimer task removes index 0 from both, so the two
     * lists must stay the same length.
     */
    public ArrayList<String> senders;
    public ArrayList<String> bufferedMessages;
    /**
     * Created in onStart and cancelled in onStop and onDestroy. A new Timer is made on each start
     * because a cancelled java.util.Timer cannot accept new tasks.
     */
    public Timer chatTimer;

    private View questionView;
    private View statView;
    private View wrongView;
    private View lateJoinView;
    private View winView;
    private View winnerView;
    /**
     * Each popup field holds the most recent window of its kind. A new show overwrites the
     * reference, and timers and close buttons dismiss whatever the field points to when they fire.
     */
    private PopupWindow questionPopup;
    private PopupWindow statPopup;
    private PopupWindow wrongPopup;
    private PopupWindow lateJoinPopup;
    private PopupWindow winPopup;
    private PopupWindow winnerPopup;
    private String question;
    private String answerA;
    private String answerB;
    private String answerC;
    private String quizId;
    private String correctAnswer;
    /**
     * Answer codes are the strings "1", "2" and "3" for buttons A, B and C, the same form compared
     * with the quizAns preference; the question popup clears the field to "" each time.
     */
    private String userAnswer;
    /**
     * Texts for the statistic popup, read from the oriquestion and orians* preferences rather than
     * the ones the question popup uses.
     */
    private String originalQuestion;
    private String originalA;
    private String    originalB;
    private String    originalC;
    private Toast toast;
    /**
     * Set from the quizIDSession preference in handleLives just before CorrectStatsTask starts,
     * because fetchCorrectStats builds its request path from this field.
     */
    private String quizIdSession;
    private List<LeaderboardEntry> winners;
    private RecyclerView winnersRecycler;
    private RecyclerView.Adapter chatAdapter;
    private TextView wrongText;
    /**
     * Holds the latest elimination or extra-chance countdown; both handleLives and startWrongTimer
     * store into it.
     */
    private CountDownTimer wrongTimer;
    private CountDownTimer lateJoinTimer;
    private TextView timerText;
    private ProgressBar timerBar;
    private Button answerButtonA;
    private Button answerButtonB;
    private Button answerButtonC;
    private Button resultButton;
    private Button correctWrongButton;
    private MediaPlayer sfxPlayer;
    private RecyclerView.Adapter winnersAdapter;
    /**
     * Shown while the player buffers and hidden while it plays; onCreate also assigns it with
     * findViewById.
     */
    @BindView(R.id.pb_quiz_player_indicator) ProgressBar mIndicator;
    /**
     * Frame that receives the video SurfaceView in initPlayer and whose aspect ratio
     * adjustVideoLayout sets.
     */
    @BindView(R.id.player_afl) AspectFrameLayout mLayout;
    /**
     * Popup sizes in pixels, computed once in onCreate from the display: on a 1080 x 1920 screen
     * popupWidth is 1026, popupHeight 1056 and lateJoinHeight 576.
     */
    private int popupWidth;
    private int popupHeight;
    private int lateJoinHeight;
    private int popupTopMargin;
    private ImageView closeImage;
    /**
     * Copied from preferences in onCreate and again in handleLives; fetchLives, fetchCorrectStats
     * and fetchContinuity build their paths from these fields rather than reading preferences.
     */
    private String phoneNumber;
    private String countryCode;
    /**
     * Non-null from startPlayer until releasePlayer; startPlayer refuses to build a second
     * instance while this is set.
     */
    private PlayerApi player;
    /**
     * Stays null until setStreamConfig runs, and startPlayer returns without doing anything while
     * it is null.
     */
    private RenderOptions streamConfig;
    private Handler handler;
    private GestureDetectorCompat gestureDetector;
    private RelativeLayout rootLayout;
    private CountDownTimer questionTimer;
    private CountDownTimer splashTimer;
    /**
     * The receivers are created and registered in onCreate and unregistered in onDestroy.
     * networkReceiver is registered with the context for a system broadcast; the rest go through
     * LocalBroadcastManager.
     */
    private BroadcastReceiver dashboardReceiver;
    private BroadcastReceiver onlineUserReceiver;
    private BroadcastReceiver questionReceiver;
    private BroadcastReceiver statisticReceiver;
    private BroadcastReceiver syncReceiver;
    private BroadcastReceiver winReceiver;
    private BroadcastReceiver finishReceiver;
    private BroadcastReceiver pollReceiver;
    private BroadcastReceiver techDifficultiesReceiver;
    private BroadcastReceiver chatReceiver;
    private BroadcastReceiver networkReceiver;
    private String streamTitle;
    private Handler uiHandler;
    /**
     * Id returned by player.start. releasePlayer sets it to -1, and the connection and event
     * callbacks compare against it to ignore anything from an older connection.
     */
    private int playerConnectionId;
    private Runnable mRunnable;

    /**
     * Ties the player to the surface: playback starts when the surface exists and the player is
     * released when the surface is destroyed, so it does not keep rendering into a dead surface.
     */
    protected SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.info("Trivia", "surfaceChanged " + width + "x" + height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.info("Trivia", "surfaceCreated");
            startPlayer();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.info("Trivia", "surfaceDestroyed");
            releasePlayer();
        }
    };

    /**
     * Claims each confirmed single tap by returning true; initPlayer builds gestureDetector with
     * this listener.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    /**
     * Shows the winner-list popup and starts WinnersTask to fill it. winners and winnersRecycler
     * are prepared before execute because handleWinners adds to that list and sets the recycler's
     * adapter when the reply arrives.
     */
    private void showWinnerPopup(){
        Logger.info("Trivia", "showWinner");
        winnerView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_winner, null);
        winnerPopup = new PopupWindow(QuizActivity.this);
        winnerPopup.setContentView(winnerView);
        winnerPopup.setWidth(popupWidth);
        winnerPopup.setHeight(popupHeight);
        winnerPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        winnerPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        winnerPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Every popup in this activity uses this same placement: Gravity.TOP on rootLayout's
        // window, with popupTopMargin as the vertical offset.
        winnerPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);
        closeImage = winnerView.findViewById(R.id.btnclose);
        closeImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                winnerPopup.dismiss();
            }
        });
        winners = new ArrayList<>();
        winnersRecycler = winnerView.findViewById(R.id.recyclerView);
        winnersRecycler.setHasFixedSize(true);
        // Keeps up to 20 row views cached off-screen before they are recycled.
        winnersRecycler.setItemViewCacheSize(20);
        winnersRecycler.setDrawingCacheEnabled(true);
        winnersRecycler.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
        winnersRecycler.setLayoutManager(new LinearLayoutManager(this));
        QuizActivity.WinnersTask winnersTask = new QuizActivity.WinnersTask(QuizActivity.this);
        winnersTask.execute();
    }


    /**
     * Both guards matter. surfaceCreated and the restart paths can call this repeatedly, and a
     * call before StreamTask has supplied a URL must do nothing.
     */
    private void startPlayer() {
        if (player != null) {
            Logger.info("Trivia","Already have player instance");
            return;
        }
        if (streamConfig == null) {
            Logger.info("Trivia","No stream config");
            return;
        }
        // The player is created and bound to the surface even when offline; only start is skipped,
        // so playerConnectionId keeps its old value and a toast reports the missing network.
        player = new PlayerApi();
        player.setCallback(this);
        player.setSurface(surfaceView.getHolder().getSurface());
        if (isNetworkConnected()) {
            playerConnectionId = player.start(streamConfig);
        } else {
            showToastResource(R.string.not_connected);
        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives a null NetworkInfo and therefore false.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }



    /**
     * Returns the Handler built in initPlayer, as PlayerApi.PlayerCallback requires; it is null
     * before initPlayer runs.
     */
    @Override public Handler getHandler() {
        return handler;
    }

    /**
     * Runs on the UPDATING_VIDEO player event. The ratio taken from the video size is replaced
     * straight away in adjustVideoLayout by the display's ratio, so the frame ends up shaped like
     * the screen.
     */
    protected void updateAspect() {
        PlayerApi.VideoSize size = player.getVideoSize();
        if (size != null) {
            // Get aspect ratio
            mLayout.setAspectRatio(size.getAspectRatio());
            Logger.info("Trivia", "video: " + size.toString());
            adjustVideoLayout();
        }
    }

    /**
     * Applies the display's width-to-height ratio to mLayout: a 1080 x 1920 display gives 1080 /
     * 1920 = 0.5625. videoProportion is only logged for comparison.
     */
    private void adjustVideoLayout() {

        Logger.info("Trivia", "PLAYER SIZE: " + player.getVideoSize());


        float videoProportion = (float) player.getVideoSize().width / player.getVideoSize().height;

        // Get the width of the screen
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;


        float screenProportion = (float) size.x / size.y;

        Logger.info("Trivia", "swidth: " + screenWidth);

        Logger.info("Trivia", "videoProportion > sp: " + videoProportion  + " > " + screenProportion);

        mLayout.setAspectRatio(screenProportion);

        // The surface is kept behind the window rather than on top of it, while the media-overlay
        // flag places it above any regular surface view in the window, so views drawn in the
        // window appear over the video.
        surfaceView.setZOrderOnTop(false);
        surfaceView.setZOrderMediaOverlay(true);
    }

    /**
     * Stops the connection before releasing the player and resets playerConnectionId to -1, so
     * late callbacks are filtered out. Nulling player lets the next startPlayer build a new
     * instance. Does nothing when player is already null.
     */
    void releasePlayer() {
        Logger.info("Trivia", "releasePlayer enter"+ Constants.sdkVersion);
        if (player != null) {
            if(playerConnectionId != -1){
                Logger.info("Trivia", "releaseConnection " + playerConnectionId);
                player.stop(playerConnectionId);
                playerConnectionId = -1;
            }
            player.release();
            player = null;
        }
    }
    /**
     * Uses GONE rather than INVISIBLE, so the indicator takes no layout space while the stream
     * plays.
     */
    protected void setBuffering(boolean isBuffering) {
        mIndicator.setVisibility(isBuffering ? View.VISIBLE : View.GONE);
    }

    private void initPlayer(String url) {
        // Fullscreen and keep-screen-on flags are set only once a stream URL exists, so the video
        // can fill the display and the screen stays lit for the show.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // handleStream calls this from onPostExecute on the main thread, so this Handler is bound
        // to the main looper.
        handler = new Handler();
        gestureDetector = new GestureDetectorCompat(this, new TapListener());
        // Must run before the surface is added below: surfaceCreated calls startPlayer, which
        // returns early while streamConfig is still null.
        setStreamConfig(url);
        // The player surface is added once the stream url is known
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(surfaceCallback);
        mLayout.addView(surfaceView);
    }

    /**
     * Caps rendering at the full display size from the system resources' metrics; a 1080 x 1920
     * device gives a maxSize of 1080 x 1920. The URL is passed through as the stream name.
     */
    private void setStreamConfig(String uri) {
        RenderOptions config = new RenderOptions();
        config.name = uri;
        config.maxSize = new PlayerApi.VideoSize(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        Logger.info("Trivia","screen: " + config.maxSize );
        streamConfig = config;
    }

    /**
     * Started at the end of onCreate; fetches the stream endpoint off the main thread and hands
     * the reply to handleStream on the main thread.
     */
    public class StreamTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestStream();
        }
        @Override
        protected void onPostExecute(String result) {
            handleStream(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestStream(){
        return fetchRtmpServer();
    }

    /**
     * Expects a JSON object whose success field, read as a string, equals "true" in any letter
     * case. "data" is read before the check, so a reply must carry it either way or it lands in
     * the catch, which only logs. On success the URL in data goes to initPlayer; otherwise reason
     * is shown as a toast.
     */
    protected void handleStream(String data){
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            String url = dataObject.getString("data");
            if(success) {
                initPlayer(url);
                Logger.info("Trivia", "createplayer: " + url);
            } else {
                String reason = dataObject.getString("reason");
                ToastHelper.showToast(getApplicationContext(), reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }
    }
    protected void reportProgress(){

    }

    /**
     * Started from onCreate after the round preferences are reset, so its reply can overwrite
     * canContinue before the first question arrives.
     */
    public class LateJoinTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestQuizStatus();
        }
        @Override
        protected void onPostExecute(String result) {
            handleQuizStatus(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestQuizStatus(){
        return fetchQuizStatus();
    }

    /**
     * Decides on entry whether this user may still answer. Success keeps play open and toasts the
     * server's reason. Failure closes play and marks the extra chance as used, so a later wrong
     * answer goes straight to the no-extra popup. It also shows the late-join popup once per
     * onCreate.
     */
    protected void handleQuizStatus(String data){
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            if(success) {
                putPref("canContinue", "1");
                Logger.info("Trivia", "quiz change canContinue 1 line 491");
                String reason = dataObject.getString("reason");
                ToastHelper.showToast(getApplicationContext(), reason);
            } else {
                putPref("canContinue", "0");
                putPref("useExtraChance", "1");
                Logger.info("Trivia", "quiz change canContinue 0 line 499");
                String lateJoinPoppedBefore = getPref("lateJoinPoppedBefore");
                Logger.info("Trivia", "lateJoinPoppedBefore " + lateJoinPoppedBefore);
                // A missing key reads as "", which also passes this check, so the popup shows
                // unless the flag is exactly "1".
                if(!lateJoinPoppedBefore.equals("1")) {
                    putPref("lateJoinPoppedBefore", "1");
                    lateJoinView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_late_join, null);
                    lateJoinPopup = new PopupWindow(QuizActivity.this);
                    lateJoinPopup.setContentView(lateJoinView);
                    lateJoinPopup.setWidth(popupWidth);
                    lateJoinPopup.setHeight(lateJoinHeight);
                    lateJoinPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    lateJoinPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    lateJoinPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    lateJoinPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);
                    closeImage = lateJoinView.findViewById(R.id.imgClose);
                    closeImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            lateJoinPopup.dismiss();
                        }
                    });
                    // Closes the late-join popup by itself after 5,000 ms; the close image can
                    // dismiss it sooner.
                    lateJoinTimer = new CountDownTimer(5000, 100) {

                        public void onTick(long millisUntilFinished) {
                            long remainingTime = millisUntilFinished / 1000;
                        }

                        public void onFinish() {
                            lateJoinTimer.cancel();
                            Logger.info("Trivia", "countdown cancel");
                            lateJoinPopup.dismiss();
                        }
                    }.start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }
    }

    /**
     * Runs on the StreamTask worker thread and sends the jwt preference as the token; the raw
     * reply text is returned unparsed for handleStream.
     */
    public String fetchRtmpServer(){
            String token = getPref("jwt");
            WebRequest webreq = new WebRequest();
            String server = webreq.get("https://api.example/api/v3/rtmpServer", token);
            Logger.info("Trivia","WebRequest: " + server);
            return server;
    }
    /**
     * The user id in the path is the country code followed directly by the phone number, with no
     * separator: "48" and "123456789" give "48123456789". Unlike the lives and continuity calls,
     * it reads both parts from preferences.
     */
    public String fetchQuizStatus(){
        String countrycode = getPref("countrycode");
        String phonenumber = getPref("phonenumber");
        String token = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String server = webreq.get("https://api.example/api/v3/quisStatus/" + countrycode + phonenumber, token);
        Logger.info("Trivia", "https://api.example/api/v3/quisStatus/" + countrycode + phonenumber);
        Logger.info("Trivia","QuizStatus WebRequest: " + server);
        return server;
    }

    /**
     * Started by the statistic popup after a wrong answer; the lives reply decides which
     * elimination popup handleLives shows.
     */
    public class WrongAnswerTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestLives();
        }
        @Override
        protected void onPostExecute(String result) {
            handleLives(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestLives(){
        return fetchLives();
    }

    /**
     * Uses the phoneNumber and countryCode fields, filled from preferences in onCreate, rather
     * than reading the preferences here.
     */
    public String fetchLives(){
        String token = getPref("jwt");;
        WebRequest webreq = new WebRequest();
        String server = webreq.get("https://api.example/api/v3/balanceLives/" + countryCode + phoneNumber, token);
        Logger.info("Trivia","QuizStatus WebRequest: " + server);
        return server;
    }
    /**
     * Runs inside UseChanceTask. The joined country code and phone number go to the extra-lives
     * endpoint under the phonenumber key, through WebRequest.sendRequest with the jwt token.
     */
    public String requestExtraLives(){
        String phonenumber = getPref("phonenumber");
        String countrycode = getPref("countrycode");
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("phonenumber", countrycode + phonenumber);
        Logger.info("Trivia", "phonenumber: ");
        String token = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String server = webreq.sendRequest("https://api.example/api/v3/useExtraLives", 2, data, token);
        Logger.info("Trivia","WebRequest: " + server);
        return server;
    }
    /**
     * The path uses three fields, and handleLives refreshes all of them from preferences
     * immediately before starting CorrectStatsTask.
     */
    public String fetchCorrectStats(){
        String token = getPref("jwt");;
        WebRequest webreq = new WebRequest();
        String server = webreq.get("https://api.example/api/v3/correctlyAnswered/" + countryCode + phoneNumber + "/" + quizIdSession, token);
        Logger.info("Trivia","QuizStatus WebRequest: " + server);
        return server;
    }
    /**
     * Runs two seconds after a fast-network reconnect. It uses the same joined user id as the
     * other calls, taken from the fields.
     */
    public String fetchContinuity(){
        String token = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String server = webreq.get("https://api.example/api/v3/quizContinuity/" + countryCode + phoneNumber, token);
        Logger.info("Trivia", "https://api.example/api/v3/quizContinuity/" + countryCode + phoneNumber);
        Logger.info("Trivia","quizContinuity WebRequest: " + server);
        return server;
    }

    /**
     * Started from networkReceiver after a reconnect, so the continuity check runs once the player
     * has been rebuilt.
     */
    public class ContinuityTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestContinuity();
        }
        @Override
        protected void onPostExecute(String result) {
            handleContinuity(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestContinuity(){
        return fetchContinuity();
    }
    /**
     * Sets canContinue directly from the reply's success flag. The next question popup reads that
     * key to decide whether its answer buttons are enabled.
     */
    protected void handleContinuity(String data) {
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            if(Boolean.valueOf(dataObject.getString("success"))) {
                putPref("canContinue", "1");
            } else {
                putPref("canContinue", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }
    }

    /**
     * Runs after a wrong answer. A successful reply while the extra chance is still unused marks
     * it used and offers it in a popup with a five-second countdown. Otherwise, including a failed
     * reply, the elimination popup appears with the correct-answer count and eliminatedShown is
     * recorded.
     */
    protected void handleLives(String data) {
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            if(success) {
                String lives = dataObject.getString("data");
                // The flag is set before the popup shows, so the offer appears at most once per
                // onCreate whether or not the user takes it.
                if(getPref("useExtraChance").equals("0")) {
                    putPref("useExtraChance", "1");

                    wrongView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_wrong_xtra, null);
                    wrongPopup = new PopupWindow(QuizActivity.this);
                    wrongPopup.setContentView(wrongView);
                    wrongPopup.setWidth(popupWidth);
                    wrongPopup.setHeight(popupHeight);
                    wrongPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    wrongPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    wrongPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    wrongPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);
                    wrongText = wrongView.findViewById(R.id.tv_pleaseupdate);
                    // Ticks every 100 ms and rewrites the prompt with the whole seconds left,
                    // truncated: 4,950 ms remaining shows 4. When it finishes, the popup closes
                    // without any extra-lives request being sent.
                    wrongTimer = new CountDownTimer(5000, 100) {

                        public void onTick(long millisUntilFinished) {
                            long remainingTime = millisUntilFinished / 1000;
                            String timerText = "Użyj dodatkowej szansy w " + remainingTime + " sekund";
                            wrongText.setText(timerText);
                        }

                        public void onFinish() {
                            wrongTimer.cancel();
                            Logger.info("Trivia", "countdown cancel");
                            wrongPopup.dismiss();
                        }
                    }.start();

                    // Tapping this button sends the extra-lives request through UseChanceTask;
                    // handleExtraLives then closes the popup.
                    Button notnowButton = wrongView.findViewById(R.id.btnnotnow);
                    notnowButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Logger.info("Trivia", "call use chance func");
                            new UseChanceTask().execute();
                        }
                    });


                } else {
                    wrongView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_wrong_no_extra, null);
                    wrongPopup = new PopupWindow(QuizActivity.this);
                    wrongPopup.setContentView(wrongView);
                    wrongPopup.setWidth(popupWidth);
                    wrongPopup.setHeight(popupHeight);
                    wrongPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    wrongPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    wrongPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    wrongPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);

                    phoneNumber = getPref("phonenumber");
                    countryCode = getPref("countrycode");
                    // Refreshes the fields that fetchCorrectStats reads, before the task that
                    // calls it starts.
                    quizIdSession = getPref("quizIDSession");
                    CorrectStatsTask correctstats = new CorrectStatsTask();
                    correctstats.execute();
                    closeImage = wrongView.findViewById(R.id.imgClose);
                    closeImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            wrongPopup.dismiss();
                        }
                    });
                    // Closes the elimination popup after 5 seconds; the close image can dismiss it
                    // earlier.
                    startWrongTimer(5);
                    // Keeps the statistic popup from starting WrongAnswerTask again for later
                    // wrong answers in this round.
                    putPref("eliminatedShown", "1");
                }
            } else {
                // A failed lives reply gets the same elimination popup as having no extra chance
                // left.
                wrongView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_wrong_no_extra, null);
                wrongPopup = new PopupWindow(QuizActivity.this);
                wrongPopup.setContentView(wrongView);
                wrongPopup.setWidth(popupWidth);
                wrongPopup.setHeight(popupHeight);
                wrongPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                wrongPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                wrongPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                wrongPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);

                phoneNumber = getPref("phonenumber");
                countryCode = getPref("countrycode");
                quizIdSession = getPref("quizIDSession");
                CorrectStatsTask correctstats = new CorrectStatsTask();
                correctstats.execute();
                closeImage = wrongView.findViewById(R.id.imgClose);
                closeImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        wrongPopup.dismiss();
                    }
                });
                startWrongTimer(5);
                putPref("eliminatedShown", "1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }

    }
    /**
     * Started only by the extra-chance popup's button, so wrongPopup refers to that popup when the
     * reply arrives.
     */
    public class UseChanceTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestLivesAfterChance();
        }
        @Override
        protected void onPostExecute(String result) {
            handleExtraLives(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestLivesAfterChance(){
        return requestExtraLives();
    }
    /**
     * For any reply that parses, the server's reason is toasted and wrongPopup is closed. Only a
     * successful reply reopens play by setting canContinue back to "1", which the next question
     * popup reads to enable its buttons.
     */
    protected void handleExtraLives(String data) {
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            String reason = dataObject.getString("reason");
            ToastHelper.showToast(getApplicationContext(), reason);
            if(success) {
                Logger.info("Trivia", "can continue now 2613");
                putPref("canContinue", "1");
                putPref("useExtraChance", "1");
            }
            wrongPopup.dismiss();

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }

    }

    /**
     * Started when an elimination popup appears; its reply fills that popup's text with the user's
     * correct-answer count.
     */
    public class CorrectStatsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestCorrectStats();
        }
        @Override
        protected void onPostExecute(String result) {
            showCorrectStats(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestCorrectStats(){
        return fetchCorrectStats();
    }
    /**
     * The data field is read as a string and parsed again, so it works whether the server nests an
     * object or sends that object's JSON as a string. With correct 7 and total 10, the popup text
     * reports 7 of 10 questions answered correctly.
     */
    protected void showCorrectStats(String data) {
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            JSONObject statsObj = new JSONObject(dataObject.getString("data"));
            if (success) {
                String statText = "Odpowiedziałeś poprawnie na " + statsObj.getString("correct") + " z " + statsObj.getString("total") + " pytań";
                // Looks up the text view in the current wrongView, so the text lands in whichever
                // wrong popup was inflated last.
                TextView wrongText = wrongView.findViewById(R.id.tv_pleaseupdate);
                wrongText.setText(statText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }
    }



    /**
     * Each highlight helper swaps the background drawable and then resets padding to 20 dp on the
     * left and 0 elsewhere, because a new background can bring its own padding.
     */
    private void highlightCorrect(Button button){
        int btnpadding = dpToPx(20);
        button.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_round_correctanswer));
        button.setPadding(btnpadding, 0, 0, 0);
    }

    private void highlightWrong(Button button){
        int btnpadding = dpToPx(20);
        button.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_round_wronganswer));
        button.setPadding(btnpadding, 0, 0, 0);
    }
    private void highlightUserAnswer(Button button){
        int btnpadding = dpToPx(20);
        button.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_round_useranswer));
        button.setPadding(btnpadding, 0, 0, 0);
    }
    private void highlightNeutral(Button button){
        int btnpadding = dpToPx(20);
        button.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_roundgrey));
        button.setPadding(btnpadding, 0, 0, 0);
    }


    /**
     * Scales by the screen's horizontal physical dpi over the 160 dpi baseline and rounds: 20 dp
     * at an xdpi of 480 gives 60 px, and at 320 it gives 40 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Started by checkFinishQuiz when the finish_quiz broadcast arrives and the user is still in
     * play.
     */
    public class SaveWinnerTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestSaveWinner();
        }
        @Override
        protected void onPostExecute(String result) {
            handleSaveWinner(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestSaveWinner(){
        return saveWinner();
    }
    /**
     * On success shows the win popup and closes it after 2,000 ms; on failure the reason is
     * toasted. reason is read before the branch, so every reply must include it.
     */
    protected void handleSaveWinner(String data){
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            String reason = dataObject.getString("reason");
            if(success) {
                Logger.info("Trivia", "reason " + reason);
                winView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_pop_up_win, null);
                winPopup = new PopupWindow(QuizActivity.this);
                winPopup.setContentView(winView);
                winPopup.setWidth(popupWidth);
                winPopup.setHeight(popupHeight);
                winPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                winPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                winPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                winPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);
                splashTimer = new CountDownTimer(2000, 100) {
                    public void onTick(long millisUntilFinished) {
                        long remainingTime = millisUntilFinished / 1000;
                    }
                    public void onFinish() {
                        splashTimer.cancel();
                        Logger.info("Trivia", "countDownTimerSplash cancel");
                        winPopup.dismiss();
                    }
                }.start();
            } else {
                ToastHelper.showToast(getApplicationContext(), reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }
    }

    /**
     * Not calling super keeps the back key from closing the quiz; the screen is left through
     * finish() from the dashboard button or the todashboard broadcast.
     */
    @Override
    public void onBackPressed() {
        Logger.info("Trivia", "back btn pressed");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The round preferences are reset before LateJoinTask starts, so the
        // server's late-join answer can overwrite canContinue. mLayout is found before StreamTask
        // starts, because handleStream adds the video surface to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // Replaces the main thread's StrictMode policy with one that permits everything, so disk
        // or network work on this thread is not flagged.
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        // Lets the late-join popup appear again for this activity instance.
        putPref("lateJoinPoppedBefore", "0");
        Logger.info("Trivia", "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        rootLayout=findViewById(R.id.rl_quiz);
        // A new quiz screen starts with the user allowed to answer, no elimination popup shown,
        // the extra chance unused, an online count of "0" and no stored answer.
        putPref("canContinue", "1");
        putPref("eliminatedShown", "0");
        putPref("useExtraChance", "0");
        putPref("onlineusers", "0");
        Logger.info("Trivia", "quiz change canContinue 1 line 126");
        putPref("userAnswer", "");
        LateJoinTask lateJoinTask = new LateJoinTask();
        lateJoinTask.execute();

        phoneNumber = getPref("phonenumber");
        countryCode = getPref("countrycode");
        sendChatButton = findViewById(R.id.btnSendChat);
        chatInput = findViewById(R.id.chatBox);
        chatMessages = new ArrayList<>();
        chatList = findViewById(R.id.messagelist);
        chatList.setHasFixedSize(true);
        chatList.setItemViewCacheSize(20);
        chatList.setDrawingCacheEnabled(true);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        // The typed text is sent unchanged as the msg extra of a sendChat local broadcast, which
        // another receiver delivers; the input box is cleared afterwards.
        sendChatButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                String message = chatInput.getText().toString();
                normalizeUtf8(escapeUnicode(message));
                Intent intent = new Intent("sendChat");
                intent.putExtra("msg", message);
                LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);
                chatInput.setText("");
            }
        });

        findViewById(R.id.btntodash).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Fractions of the current display in pixels; the int cast truncates, so a top margin of
        // 1920 * 0.02 = 38.4 becomes 38.
        popupWidth = (int)(dm.widthPixels * 0.95);
        popupHeight = (int)(dm.heightPixels * 0.55);
        lateJoinHeight = (int)(dm.heightPixels * 0.3);

        popupTopMargin = (int)(dm.heightPixels * 0.02);

        // Main-thread Handler for the delayed question and statistic popups and the continuity
        // check; onDestroy clears everything posted to it.
        uiHandler = new Handler();

        dashboardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "received broadcast: " + intent.toString());
                // The broadcast closes this screen so the user returns to whatever activity is
                // below it.
                if(intent.getAction().equals("todashboard")) {
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, new IntentFilter("todashboard"));

        onlineUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "received broadcast: " + intent.toString());
                if(intent.getAction().equals("updateonlineuser")) {
                    // The broadcast only signals a change; the count itself is read from the
                    // onlineusers preference, which onCreate resets to "0".
                    String onlineuser = getPref("onlineusers");
                    TextView onlineText = findViewById(R.id.onlineuser);
                    onlineText.setText(onlineuser);
                    Logger.info("Trivia", "onlineuser: " + onlineuser);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(onlineUserReceiver, new IntentFilter("updateonlineuser"));


        questionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "received broadcast: " + intent.toString());
                if(intent.getAction().equals("showquestion")) {
                    // delay holds whole seconds as text and is parsed on every broadcast. An empty
                    // or non-numeric value throws NumberFormatException here, and no popup is
                    // scheduled. A value of "3" posts the popup 3,000 ms later.
                    String delay = getPref("delay");
                    int secondsDelayed = Integer.parseInt(delay);
                    uiHandler.postDelayed(
                            new Runnable() {
                                public void run() {





                // All question data comes from preferences when the delayed runnable runs, not
                // from the intent, so whatever writes them must finish before the delay runs out.
                questionView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.popupwindow, null);
                questionPopup = new PopupWindow(QuizActivity.this);
                questionPopup.setContentView(questionView);
                questionPopup.setWidth(popupWidth);
                questionPopup.setHeight(popupHeight);
                questionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                questionPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                questionPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                questionPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);
                question = getPref("question");
                answerA = getPref("ansA");
                answerB = getPref("ansB");
                answerC = getPref("ansC");
                correctAnswer = getPref("quizAns");
                quizId = getPref("quizID");

                TextView textView = questionView.findViewById(R.id.tv_question);
                textView.setText(question);

                answerButtonA = questionView.findViewById(R.id.ansA);
                answerButtonA.setText(answerA);
                answerButtonB = questionView.findViewById(R.id.ansB);
                answerButtonB.setText(answerB);
                answerButtonC = questionView.findViewById(R.id.ansC);
                answerButtonC.setText(answerC);

                timerBar = questionView.findViewById(R.id.progressBar);
                timerText = questionView.findViewById(R.id.texttimer);

                // Only the field is cleared here; the userAnswer preference keeps its previous
                // value until an answer button writes a new one.
                userAnswer = "";

                // An eliminated or late-joining user still sees the question, with all three
                // buttons disabled and greyed.
                if (getPref("canContinue").equals("0")) {
                    answerButtonA.setEnabled(false);
                    answerButtonB.setEnabled(false);
                    answerButtonC.setEnabled(false);
                    highlightNeutral(answerButtonA);
                    highlightNeutral(answerButtonB);
                    highlightNeutral(answerButtonC);
                } else {
                    answerButtonA.setEnabled(true);
                    answerButtonB.setEnabled(true);
                    answerButtonC.setEnabled(true);
                }


                // Each answer button stores its code in both the field and the preference,
                // highlights itself and disables all three. One tap per question then reaches the
                // server through the sendpoll broadcast, which pollReceiver turns into a PollTask.
                answerButtonA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        userAnswer = "1";
                        putPref("userAnswer", "1");
                        highlightUserAnswer(answerButtonA);
                        answerButtonA.setEnabled(false);
                        answerButtonB.setEnabled(false);
                        answerButtonC.setEnabled(false);
                        Logger.info("Trivia", "click A");
                        if(!userAnswer.equals("")) {
                            Intent intent = new Intent("sendpoll");
                            LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);
                        }
                    }
                });

                answerButtonB.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        userAnswer = "2";
                        putPref("userAnswer", "2");
                        highlightUserAnswer(answerButtonB);
                        answerButtonA.setEnabled(false);
                        answerButtonB.setEnabled(false);
                        answerButtonC.setEnabled(false);
                        Logger.info("Trivia", "click B");
                        if(!userAnswer.equals("")) {
                            Intent intent = new Intent("sendpoll");
                            LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);
                        }
                    }
                });

                answerButtonC.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        userAnswer = "3";
                        putPref("userAnswer", "3");
                        highlightUserAnswer(answerButtonC);
                        answerButtonA.setEnabled(false);
                        answerButtonB.setEnabled(false);
                        answerButtonC.setEnabled(false);
                        Logger.info("Trivia", "click C");
                        if(!userAnswer.equals("")) {
                            Intent intent = new Intent("sendpoll");
                            LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);
                        }
                    }
                });
                // The 10-second countdown starts after the popup is filled, because the timer
                // writes to the timerBar and timerText views found above.
                startQuestionTimer(10);
                                }
                            },
                            secondsDelayed * 1000);
                    Logger.info("Trivia", "received showquestion: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(questionReceiver, new IntentFilter("showquestion"));

        statisticReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "received broadcast: " + intent.toString());
                if(intent.getAction().equals("showstatistic")) {
                    String delay = getPref("delay");
                    int secondsDelayed = Integer.parseInt(delay);
                    uiHandler.postDelayed(
                            new Runnable() {
                                public void run() {



                // Built the same way as the question popup, but its buttons are disabled and show
                // the answer counts and the verdict.
                statView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_pop_up_stat, null);
                statPopup = new PopupWindow(QuizActivity.this);
                statPopup.setContentView(statView);
                statPopup.setWidth(popupWidth);
                statPopup.setHeight(popupHeight);
                statPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                statPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                statPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                statPopup.showAtLocation(rootLayout, Gravity.TOP, 0, popupTopMargin);
                question = getPref("question");
                answerA = getPref("ansA");
                answerB = getPref("ansB");
                answerC = getPref("ansC");
                correctAnswer = getPref("quizAns");
                quizId = getPref("quizID");
                // The texts come from the ori* preferences, with each answer followed by its count
                // in parentheses: oriansa "Paris" and statA "120" show "Paris (120)".
                originalQuestion = getPref("oriquestion");
                originalA = getPref("oriansa");
                originalB = getPref("oriansb");
                originalC = getPref("oriansc");

                TextView textView = statView.findViewById(R.id.tv_question);
                textView.setText(originalQuestion);

                answerButtonA = statView.findViewById(R.id.ansA);
                answerButtonA.setText(answerA);
                answerButtonB = statView.findViewById(R.id.ansB);
                answerButtonB.setText(answerB);
                answerButtonC = statView.findViewById(R.id.ansC);
                answerButtonC.setText(answerC);
                answerButtonA.setEnabled(false);
                answerButtonB.setEnabled(false);
                answerButtonC.setEnabled(false);
                String statA = getPref("statA");
                String statB = getPref("statB");
                String statC = getPref("statC");
                String percentA = getPref("percentA");
                String percentB = getPref("percentB");
                String percentC = getPref("percentC");
                answerButtonA.setText(originalA + " (" + statA + ")");
                answerButtonB.setText(originalB + " (" + statB + ")");
                answerButtonC.setText(originalC + " (" + statC + ")");
                // Marks the correct answer; a quizAns other than "1", "2" or "3" highlights
                // nothing.
                if(correctAnswer.equals("1")){
                    highlightCorrect(answerButtonA);
                } else if(correctAnswer.equals("2")){
                    highlightCorrect(answerButtonB);
                } else if(correctAnswer.equals("3")){
                    highlightCorrect(answerButtonC);
                }

                int btnPadding = dpToPx(20);
                int btnPadding2 = dpToPx(0);
                correctWrongButton = statView.findViewById(R.id.btncorrectwrong);
                userAnswer = getPref("userAnswer");
                Logger.info("Trivia", "answer: " + correctAnswer + " useranswer:" + userAnswer);

                // An empty stored answer, meaning no tap, does not equal a set quizAns, so not
                // answering is shown the same way as a wrong answer.
                if(userAnswer.equals(correctAnswer)){
                    correctWrongButton.setText(R.string.tx_correct);
                    correctWrongButton.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_roundgreen));

                    correctWrongButton.setTextColor(QuizActivity.this.getResources().getColor(R.color.colorWhite));
                    correctWrongButton.setPadding(btnPadding, btnPadding2, btnPadding, btnPadding2);
                } else {
                    String elimText = CharHelper.codePointToString(0x1F625) + " Tylko oglądasz" ;
                    correctWrongButton.setText(elimText);
                    correctWrongButton.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_eliminated));
                    correctWrongButton.setTextColor(QuizActivity.this.getResources().getColor(R.color.colorWhite));
                    correctWrongButton.setPadding(btnPadding, btnPadding2, btnPadding, btnPadding2);

                    if(userAnswer.equals("1")){
                        highlightWrong(answerButtonA);
                    } else if(userAnswer.equals("2")) {
                        highlightWrong(answerButtonB);
                    } else if(userAnswer.equals("3")){
                        highlightWrong(answerButtonC);
                    }
                }

                // Any stored answer that differs from quizAns closes play for the rest of the
                // round. WrongAnswerTask starts only when no elimination popup has been shown yet
                // and lastQuestion is exactly "0", so an unset lastQuestion also skips it.
                String actualAnswer = getPref("quizAns");
                if(!getPref("userAnswer").equals(actualAnswer)){
                    putPref("canContinue", "0");
                    Logger.info("Trivia", "quiz act canContinue 0 line 307");
                    String eliminatedShown = getPref("eliminatedShown");
                    String isLastQuestion = getPref("lastQuestion");
                    if(eliminatedShown.equals("0") && isLastQuestion.equals("0")) {
                        WrongAnswerTask wrongTask = new WrongAnswerTask();
                        wrongTask.execute();
                    }
                }
                // The statistic popup closes itself after 10 seconds.
                startStatTimer(10);
                                }
                            },
                            secondsDelayed * 1000);
                    Logger.info("Trivia", "received showstatistic: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(statisticReceiver, new IntentFilter("showstatistic"));


        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "received broadcast: " + intent.toString());
                // syncVid is only logged; nothing else in this activity reacts to it.
                if(intent.getAction().equals("syncVid")) {

                    Logger.info("Trivia", "received syncVid: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("syncVid"));

        winReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "received broadcast: " + intent.toString());
                if(intent.getAction().equals("showWin")) {
                    // The winner popup is built on each showWin broadcast, and its list is loaded
                    // fresh by WinnersTask.
                    showWinnerPopup();
                    Logger.info("Trivia", "received showWin: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(winReceiver, new IntentFilter("showWin"));



        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "received broadcast: " + intent.toString());
                if(intent.getAction().equals("finish_quiz")) {
                    // Only users who can still answer reach SaveWinnerTask through
                    // checkFinishQuiz.
                    checkFinishQuiz();
                    Logger.info("Trivia", "received showWin: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_quiz"));

        pollReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "dashboard received broadcast popup: " + intent.toString());
                if(intent.getAction().equals("sendpoll")) {
                    // Each answer tap produces one sendpoll broadcast and so one PollTask request.
                    PollTask pollTask = new PollTask();
                    pollTask.execute();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(pollReceiver, new IntentFilter("sendpoll"));


        techDifficultiesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "dashboard received broadcast tech difficulties: " + intent.toString());
                if(intent.getAction().equals("techDifficulties")) {

                    // Opens the technical-difficulties screen on top without finishing this one,
                    // so this activity stays in the back stack.
                    Intent intent2 = new Intent(QuizActivity.this, TechDifficultiesActivity.class);
                    startActivity(intent2);

                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(techDifficultiesReceiver, new IntentFilter("techDifficulties"));
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "new message: " + intent.toString());
                if(intent.getAction().equals("newchatmsg")) {
                    // Messages are queued instead of shown at once; the chatTimer task moves them
                    // into the visible list.
                    String message = intent.getExtras().getString("newmsg");
                    String sender = intent.getExtras().getString("newsender");
                    Logger.info("Trivia", "new message: " + message);
                    bufferChat(sender, message);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, new IntentFilter("newchatmsg"));

        // Registered with the context rather than LocalBroadcastManager because
        // CONNECTIVITY_ACTION is sent by the system.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia", "network change: " + intent.toString());
                if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // NetworkUtils reports "slow", "fast" or something else. Slow stops playback.
                    // Fast rebuilds the player and re-checks continuity two seconds later.
                    // Anything else only shows the no-internet toast and leaves the player as it
                    // is.
                    String networkType = NetworkUtils.getConnectionSpeed(QuizActivity.this);
                    Log.e("Network Receiver ", ""+networkType);
                    if(networkType .equals("slow")) {
                        showToast(Constants.slowNetworkMessage);
                        releasePlayer();
                    } else if(networkType.equals("fast")) {
                        // Releasing first clears player, so startPlayer does not return early on
                        // the existing instance.
                        releasePlayer();
                        startPlayer();

                        uiHandler.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        ContinuityTask continuityTask = new ContinuityTask();
                                        continuityTask.execute();
                                    }
                                },
                                2000);
                    } else {
                        showToast(Constants.noInternetMessage);
                    }

                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Assigned before StreamTask starts, because initPlayer adds the video surface into
        // mLayout.
        mLayout = findViewById(R.id.player_afl);
        mIndicator = findViewById(R.id.pb_quiz_player_indicator);
        StreamTask streamTask = new StreamTask();
        streamTask.execute();

        hideKeyboard();

        // Created at the end of onCreate; receivers deliver on the main thread only after onCreate
        // returns, so bufferChat finds these lists in place.
        senders = new ArrayList<>();
        bufferedMessages = new ArrayList<>();

    }

    /**
     * Releases what onCreate and onStart set up: the player, pending delayed runnables, every
     * registered receiver and the chat timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if (Constants.sdkVersion > 14) {
        }
        try {
            // Removes every delayed question, statistic and continuity runnable, so none of them
            // opens a popup on a destroyed activity.
            uiHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Logger.info("Trivia","mhandler exception: " + e.toString());
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onlineUserReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(questionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statisticReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(winReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pollReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(techDifficultiesReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        unregisterReceiver(networkReceiver);
        chatTimer.cancel();
        Logger.info("Trivia", "ondestroy");

    }

    @Override
    protected void onPause() {
        Logger.info("Trivia", "onPause " + Constants.sdkVersion);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("Trivia", ">>>>>>>>>> onResume" + Constants.sdkVersion);
        // Fresh queues on each resume: messages buffered but not yet drained before the pause are
        // dropped.
        senders = new ArrayList<>();
        bufferedMessages = new ArrayList<>();

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Constants.sdkVersion > 14) {
        }

        // Move buffered chat messages into the list, one every 100 ms
        chatTimer = new Timer();
        // Runs on the Timer's own thread every 100 ms from the start. The check here only avoids
        // posting empty work, and it is repeated on the UI thread because the queue can change in
        // between. At most ten messages appear per second, so a burst of 30 takes about three
        // seconds.
        chatTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if(!senders.isEmpty()) {
                    QuizActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if(!senders.isEmpty()) {
                                    Logger.info("Trivia", "bufferChatSender: " + senders.toString());
                                    addChatMessage(senders.get(0).toString(), bufferedMessages.get(0).toString());
                                    senders.remove(0);
                                    bufferedMessages.remove(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }, 0, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Constants.sdkVersion > 14) {
        }
        chatTimer.cancel();
        Logger.info("Trivia", "onStop");
    }
    /**
     * All round state goes through one private preferences file. apply() updates the in-memory
     * copy at once and writes to disk later, so an immediate getPref sees the new value.
     */
    public void putPref(String key, String value){
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * Missing keys read as "", so checks against "0" or "1" are false until the key has been
     * written.
     */
    public String getPref(String key){
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
        String value = sharedPrefs.getString(key, "");
        return value;
    }
    /**
     * Plays the countdown sound, hides the result button and counts down startTime seconds,
     * updating the bar and the number on each 100 ms tick.
     */
    private void startQuestionTimer(final int startTime){
        // Frees the previous question's sound player before a new one is created for this
        // question.
        releaseSound();
        sfxPlayer = MediaPlayer.create(this, R.raw.positive_elect10s);
        if(null == sfxPlayer) {
            Log.v("Trivia", "Create() on MediaPlayer failed.");
        } else {
            // When the sound ends, the player stops and releases itself.
            sfxPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            } );
            sfxPlayer.start();
        }
        resultButton = questionView.findViewById(R.id.btnrightwrong);
        resultButton.setVisibility(View.INVISIBLE);
        // Ticks truncate to whole seconds, so with startTime 10 the text reads 9 from the first
        // tick and 0 once less than one second is left.
        questionTimer = new CountDownTimer(startTime * 1000, 100) {

            public void onTick(long millisUntilFinished) {
                long remainingTime = millisUntilFinished / 1000;
                timerBar.setProgress((int)remainingTime);
                String timerText = "" + remainingTime;
                // The local timerText string shadows the field, so the TextView is reached through
                // QuizActivity.this.
                QuizActivity.this.timerText.setText(timerText);
            }

            public void onFinish() {
                // Time's up counts only when the last tick left "0" showing; then the result is
                // shown and the question popup closed. Otherwise the display is reset to a full 10
                // seconds and the popup stays open.
                if(QuizActivity.this.timerText.getText().equals("0")){
                    QuizActivity.this.timerText.setText("STOP");
                    showTimesUp();
                    questionPopup.dismiss();
                } else {
                    QuizActivity.this.timerText.setText(Integer.toString(10));
                    timerBar.setProgress(startTime);
                }
            }
        }.start();
    }
    /**
     * Closes statPopup after startTime seconds; the handle is stored in questionTimer.
     */
    private void startStatTimer(int startTime){
        questionTimer = new CountDownTimer(startTime * 1000, 100) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                statPopup.dismiss();
            }
        }.start();
    }
    /**
     * Closes whatever wrongPopup holds after startTime seconds; onTick does no work.
     */
    private void startWrongTimer(int startTime){
        wrongTimer = new CountDownTimer(startTime * 1000, 100) {

            public void onTick(long millisUntilFinished) {
                String remainingText = "" + millisUntilFinished / 1000;
            }

            public void onFinish() {
                wrongPopup.dismiss();
            }
        }.start();
    }
    /**
     * Locks the answer buttons and shows the result button. A stored userAnswer of "0" closes play
     * and sets eliminated to 2, which selects the watching-only label. When play is still open, or
     * eliminated has any other value, the time's-up label is used.
     */
    private void showTimesUp(){
        answerButtonA.setEnabled(false);
        answerButtonB.setEnabled(false);
        answerButtonC.setEnabled(false);

        Logger.info("Trivia", "userAnswer: " + userAnswer + " quizAns " + correctAnswer);
        int eliminated = 0;
        int btnPadding = dpToPx(20);
        int btnPadding2 = dpToPx(0);
        if(!getPref("userAnswer").equals("0")) {
        } else {
            putPref("canContinue", "0");
            Logger.info("Trivia", "popup change canContinue 0 line 506");
            eliminated = 2;
        }
        timerText.setText(R.string.tx_timesup);
        resultButton.setVisibility(View.VISIBLE);
        resultButton.setTextColor(QuizActivity.this.getResources().getColor(R.color.colorWhite));
        if (getPref("canContinue").equals("1")) {
            String elimText = CharHelper.codePointToString(0x1F611) + getResources().getString(R.string.tx_timesup);
            resultButton.setText(elimText);
            resultButton.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_eliminated));
        } else {
            String elimText;
            if (eliminated == 1) {
                elimText = CharHelper.codePointToString(0x1F611) + getResources().getString(R.string.tx_timesup);
            } else if (eliminated == 2) {
                elimText = CharHelper.codePointToString(0x1F644) + getResources().getString(R.string.tx_watchingonly);
            } else {
                elimText = CharHelper.codePointToString(0x1F611) + getResources().getString(R.string.tx_timesup);
            }
            resultButton.setText(elimText);
            resultButton.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_eliminated));
        }
        resultButton.setPadding(btnPadding, btnPadding2, btnPadding, btnPadding2);
        Logger.info("Trivia", "eliminated " + eliminated);
    }

    /**
     * Calls reset before release and then nulls the field, so the next create starts from nothing.
     * If a player in a bad state throws, the exception is printed and the field keeps its value.
     */
    private void releaseSound()
    {
        if (sfxPlayer != null)
        {
            try
            {
                sfxPlayer.reset();
                sfxPlayer.release();
                sfxPlayer = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes to UTF-8 and decodes back, so well-formed text comes back equal, while an unpaired
     * surrogate is replaced during encoding and returns as '?'. Returns "" if UTF8 is not a
     * supported charset name.
     */
    public String normalizeUtf8(String inputString) {
        String newstr = "";
        try {
            byte[] utf8Bytes = inputString.getBytes("UTF8");
            newstr = new String(utf8Bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return newstr;
    }
    /**
     * Builds a new MessageAdapter over the whole list for each message and scrolls to the last
     * index: after the fifth message it scrolls to position 4.
     */
    public void addChatMessage(String sender, String message){
        chatMessages.add(new ChatMessage(sender, message));
        chatAdapter = new MessageAdapter(chatMessages, getApplicationContext());
        chatList.setAdapter (chatAdapter);
        chatList.scrollToPosition(chatMessages.size() - 1);
    }
    public String escapeUnicode(String input) {
        StringBuilder escaped = new StringBuilder(input.length());
        Formatter formatter = new Formatter(escaped);
        for (char c : input.toCharArray()) {
            if (c < 128) {
                escaped.append(c);
            } else {
                formatter.format("\\u%04x", (int) c);
            }
        }
        return escaped.toString();
    }
    /**
     * Only a user who can still answer when the quiz ends is sent to the save-winner endpoint;
     * others get no request.
     */
    private void checkFinishQuiz() {
        if (getPref("canContinue").equals("1")) {
            SaveWinnerTask saveWinnerTask = new SaveWinnerTask();
            saveWinnerTask.execute();
        }
    }

    /**
     * Appends sender and message at the same index of the two parallel queues that the chatTimer
     * task drains from the front.
     */
    public void bufferChat(String sender, String message) {
        Logger.info("Trivia", "addBuffer sender: " + sender + " / message : "  + message);
        senders.add(sender);
        bufferedMessages.add(message);
        Logger.info("Trivia", senders.toString());
        Logger.info("Trivia", bufferedMessages.toString());
    }

    /**
     * Cancelling the previous toast stops messages from queuing up, so only the latest stays on
     * screen.
     */
    private void showToast(String message){
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Same as showToast, but takes a string resource id.
     */
    private void showToastResource(int message){
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Drops callbacks from any connection other than the current one, such as one already
     * released. On DISCONNECTED the player is released in each case and rebuilt after a connection
     * failure or an unclassified error; handshake and auth failures only show the server's JSON
     * details.
     */
    @Override
    public void onConnectionStateChanged(int connectionId, PlayerApi.ConnectionState connectionState, PlayerApi.ErrorCode errorCode, JSONObject jsonObject) {
        if (playerConnectionId != connectionId) {
            return;
        }
        switch (connectionState) {
            case DISCONNECTED: {
                boolean restart = false;
                switch (errorCode) {
                    case CONN_FAIL:
                        showToastResource(R.string.connection_status_conn_fail);
                        restart = true;
                        break;
                    case HANDSHAKE_FAIL:
                        showToast(String.format(getString(R.string.connection_status_fail), jsonObject.toString()));
                        break;
                    case AUTH_FAIL:
                        showToast(String.format(getString(R.string.connection_status_auth_fail), jsonObject.toString()));
                        break;
                    default:
                        // An empty JSON object gets the generic failure message, and otherwise the
                        // details are formatted into the failure text; both cases restart the
                        // player.
                        if (jsonObject.length() == 0) {
                            showToastResource(R.string.connection_status_unknown_fail);
                            restart = true;
                        } else {
                            showToast(String.format(getString(R.string.connection_status_fail), jsonObject.toString()));
                            restart = true;
                        }
                        break;
                }
                releasePlayer();
                if (restart) {
                    startPlayer();
                }
                break;
            }
        }
    }

    @Override
    public void onJsonMessage(int connectionId, JSONObject jsonObject) {
        Logger.info("Trivia", jsonObject.toString());
    }

    /**
     * Decodes in-band data as UTF-8 and shows it as a toast. For a StreamTitle line, only the text
     * between the first and last single quotes is shown: "StreamTitle='Round 2';" shows "Round 2".
     */
    @Override
    public void onData(int connectionId, byte[] bytes) {
        try {
            String msg = new String(bytes,"UTF-8").trim();
            Logger.info("Trivia", msg);
            if (msg.startsWith("StreamTitle=")) {
                try {
                    streamTitle = msg.substring(msg.indexOf('\'') + 1, msg.lastIndexOf('\''));
                    showToast(streamTitle);
                } catch (IndexOutOfBoundsException e) {
                    showToast(msg);
                }
            } else {
                showToast(msg);
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Ignores events once releasePlayer has reset the id to -1. A failure releases the player in
     * every case. A codec error with a reason text is reported, and NO_DATA is reported and the
     * player rebuilt, while other failures leave playback stopped.
     */
    @Override
    public void onPlayerEvent(PlayerApi.PlayerEvent playerEvent, PlayerApi.ErrorCode errorCode, String reasonText) {
        if (playerConnectionId == -1) {
            return;
        }
        switch (playerEvent) {
            case BUFFERING:
                setBuffering(true);
                break;
            case PLAYING:
                setBuffering(false);
                break;
            case UPDATING_VIDEO:
                updateAspect();
                break;
            case FAILED:
                releasePlayer();
                if (errorCode == PlayerApi.ErrorCode.CODEC_ERROR) {
                    if ( reasonText != null && !reasonText.isEmpty()) {
                        Logger.info("Trivia", reasonText);
                        showToast(String.format(getString(R.string.playback_status_codec_error), reasonText));
                    }
                } else if (errorCode == PlayerApi.ErrorCode.NO_DATA) {
                    showToastResource(R.string.playback_status_no_data);
                    startPlayer();
                }
                break;
        }
    }
    /**
     * Closes the soft keyboard through the window token of the view that currently has focus;
     * onCreate calls it once its setup is complete.
     */
    public void hideKeyboard() {
        // Only hide the keyboard when a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Runs inside PollTask. The correct flag is worked out on the device from preferences: quizAns
     * "2" with userAnswer "2" sends correct "1", and any mismatch sends "0". The quiz id and
     * answer also come from preferences, as written by the question data and the answer buttons.
     */
    public String sendPoll(){
        String quizid = getPref("quizID");
        String phonenumber = getPref("phonenumber");
        String countrycode = getPref("countrycode");
        String quizAns = getPref("quizAns");
        String userAns = getPref("userAnswer");
        String isCorrect = "0";
        if(quizAns.equals(userAns)){
            isCorrect = "1";
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("id", quizid);
        data.put("answer", userAns);
        data.put("phonenumber", countrycode + phonenumber);
        data.put("correct", isCorrect);

        Logger.info("Trivia", "id: " + quizid);
        Logger.info("Trivia", "answer: " + userAns);
        Logger.info("Trivia", "phonenumber: " + countrycode + phonenumber);
        Logger.info("Trivia", "correct: " + isCorrect);
        String token = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String server = webreq.sendRequest("https://api.example/api/v3/sendPoll", 2, data, token);
        Logger.info("Trivia","WebRequest: " + server);
        return server;
    }

    /**
     * Sends the session quiz id as idquiz and the joined country code and phone number as
     * username, with the jwt token.
     */
    public String saveWinner(){
        String phoneNumber = getPref("phonenumber");
        String countrycode = getPref("countrycode");
        String quizIdSession = getPref("quizIDSession");
        String username = countrycode + phoneNumber;
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("idquiz", quizIdSession);
        data.put("username", username);
        String token = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String server = webreq.sendRequest("https://api.example/api/v3/saveWinner", 2, data, token);
        Logger.info("Trivia","WebRequest: " + server);
        return server;
    }
    /**
     * Started by pollReceiver for each sendpoll broadcast; the server's verdict on the answer goes
     * to handlePollResult.
     */
    public class PollTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestPoll();
        }
        @Override
        protected void onPostExecute(String result) {
            handlePollResult(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestPoll(){
        return sendPoll();
    }
    /**
     * A rejected answer closes play for the rest of the round, so later question popups open with
     * their buttons disabled, and the reason is toasted.
     */
    protected void handlePollResult(String data){
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            String reason = dataObject.getString("reason");
            if(success) {
                Logger.info("Trivia", "reason " + reason);
            } else {
                putPref("canContinue", "0");
                Logger.info("Trivia", "dashboard change canContinue 0 line 2203");
                ToastHelper.showToast(getApplicationContext(), reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }
    }

    /**
     * The winner list is keyed by the quizIDSession preference rather than the quizID of the
     * current question.
     */
    public String fetchWinners(){
        String quizIdSession = getPref("quizIDSession");
        String token = getPref("jwt");
        WebRequest webreq = new WebRequest();
        String server = webreq.get("https://api.example/api/v3/showTheWinners/" + quizIdSession, token);
        Logger.info("Trivia","WebRequest: " + server);
        return server;
    }

    /**
     * Shows a progress dialog on the given context while the winner list loads. It is dismissed
     * after handleWinners even when parsing fails, because handleWinners catches its own
     * JSONException.
     */
    public class WinnersTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog pDialog = null;
        private Context context = null;

        WinnersTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestWinners();
        }
        @Override
        protected void onPostExecute(String result) {
            handleWinners(result);
            pDialog.dismiss();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(this.context);
            pDialog.setMessage("Please Wait");
            pDialog.show();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress();
        }
    }
    protected String requestWinners(){
        return fetchWinners();
    }
    /**
     * Each record needs n, username, img and money, and becomes a LeaderboardEntry in reply order.
     * The adapter is set even after a failed reply, which shows an empty list; a JSON error skips
     * setting it.
     */
    protected void handleWinners(String data){
        Logger.info("Trivia", data);
        Boolean ok = false;
        try {
            JSONObject dataObject = new JSONObject(data);
            Boolean success = Boolean.valueOf(dataObject.getString("success"));
            if(success) {
                JSONArray resultArray = dataObject.getJSONArray("data");
                Logger.info("Trivia", resultArray.toString());
                HashMap<String,String> params = new HashMap<>();
                for(int i = 0; i < resultArray.length(); i++) {
                    JSONObject record = resultArray.getJSONObject(i);
                    String rank = record.getString("n");
                    String username = record.getString("username");
                    String winnerImage = (record.getString("img"));
                    String winnerAmount = record.getString("money");
                    Logger.info("Trivia","winner: " + username);
                    winners.add(new LeaderboardEntry(rank, username, winnerImage, winnerAmount));
                }
            }
            winnersAdapter = new LeaderAdapter(winners, getApplicationContext());
            winnersRecycler.setAdapter(winnersAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("Trivia", e.toString());
        }

    }

}
