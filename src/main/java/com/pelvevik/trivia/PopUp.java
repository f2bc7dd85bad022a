/*
 * Runs one timed trivia question in a dialog-sized window. onCreate reads the question, the three
 * answers and the flags from shared preferences, wires the answer buttons and starts a ten-second
 * countdown with a sound. A tap stores the choice as "1", "2" or "3" under userAnswer, locks every
 * button and sends a local "sendpoll" broadcast. When the countdown display reaches "0",
 * showTimeUp picks the result banner from the userAnswer and canContinue preferences, and the
 * activity closes two seconds later. A local "finish_popup" broadcast can also close it after the
 * stored delay, and onDestroy cancels the timers, unregisters the receiver and frees the player.
 */
package com.pelvevik.trivia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PopUp extends Activity
{
    private Button answerButtonA,answerButtonB,answerButtonC;

    /**
     * Created and registered in onCreate and unregistered in onDestroy; it closes the popup when a
     * "finish_popup" broadcast arrives.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * userAnswer holds the choice tapped in this popup, but showTimeUp judges by the stored
     * "userAnswer" preference instead.
     */
    private String question,answerA,answerB,answerC,quizAnswer,userAnswer,quizId;

    private Context appContext;
    private ProgressBar progressBar;
    private TextView timerText;
    private CountDownTimer questionTimer;
    private CountDownTimer finishTimer;
    private Button resultButton;

    /**
     * Set to null only by releaseMediaPlayer, or left null when MediaPlayer.create fails.
     */
    private MediaPlayer mediaPlayer=null;


    /**
     * Called from the question timer's onFinish. It locks all three answers and shows the banner.
     * The watching-only text appears only when no answer was stored, because that is the only case
     * that sets eliminated to 2. Every other case shows the time's-up text, and all cases use the
     * eliminated background.
     */
    private void showTimeUp(){

        answerButtonA.setEnabled(false);
        answerButtonB.setEnabled(false);
        answerButtonC.setEnabled(false);

        int paddingDp = 20;
        int horizontalPadding = toPixels(paddingDp);
        int verticalPadding = toPixels(0);

      Logger.info("Trivia", "userAnswer: "+userAnswer+" quizAns "+ quizAnswer);

        int eliminated=0;

        // A stored "0" (set when the question arrives) counts as no answer. The player is marked
        // unable to continue and gets the watching-only message.
        if (getPref("userAnswer").equals("0")){
            setPref("canContinue","0");
            Logger.info("Trivia", "popup change canContinue 0 line 506");
            eliminated=2;
        }

        timerText.setText(R.string.tx_timesup);

        resultButton.setVisibility(View.VISIBLE);

        resultButton.setTextColor(getResources().getColor(R.color.colorWhite));

        // Read after the step above, so a player who stored no answer has already been switched to
        // "0" and falls into the else branch.
        if (getPref("canContinue").equals("1")){
            String elimpref= CharHelper.codePointToString(0x1F611)+getResources().getString(R.string.tx_timesup);
            resultButton.setText(elimpref);
            resultButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_eliminated));

        }else{


            String message="";
            if (eliminated==1){

                message=CharHelper.codePointToString(0x1F611)+getResources().getString(R.string.tx_timesup);
            }else{
                if (eliminated==2){
                    message=CharHelper.codePointToString(0x1F644)+getResources().getString(R.string.tx_watchingonly);
                } else{
                    message=CharHelper.codePointToString(0x1F611)+getResources().getString(R.string.tx_timesup);
                }
            }


            resultButton.setText(message);
            resultButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_eliminated));
        }

        // Horizontal padding of 20 dp converted through toPixels, with no vertical padding.
        resultButton.setPadding(horizontalPadding,verticalPadding,horizontalPadding,verticalPadding);
        Logger.info("Trivia", "eliminated "+eliminated);

    }



    /**
     * Replaces any earlier sound with a new one, hides the result banner and counts down
     * timeDuration seconds. It updates the text and the progress bar in whole seconds, then hands
     * over to showTimeUp and the two-second close timer.
     */
    private void startQuestionTimer(int timeDuration){

        releaseMediaPlayer();

        mediaPlayer = MediaPlayer.create(this, R.raw.positive_elect10s);

        if (mediaPlayer == null) {
            Log.v("Trivia", "Create() on MediaPlayer failed.");
        } else {

            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // The player stops and releases itself when the clip ends, while the field
                        // keeps its reference until releaseMediaPlayer runs.
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                    });

            mediaPlayer.start();

        }


        // The banner stays hidden while the question runs and is shown only by showTimeUp.
        resultButton=findViewById(R.id.btnrightwrong);
        resultButton.setVisibility(View.INVISIBLE);


        // Ticks every 100 ms, so the shown seconds follow the remaining time closely. For example,
        // 10 gives 10000 ms in total.
        questionTimer =  new CountDownTimer( timeDuration * 1000, 100)
        {

            public void onTick(long millisUntilFinished) {

                // Integer division truncates: 7450 ms left shows "7", and anything under 1000 ms
                // shows "0".
                long seconds=millisUntilFinished/1000;

                progressBar.setProgress((int) seconds);

                String timeLeft=""+seconds;

                timerText.setText(timeLeft);

            }

            public void onFinish() {
                // Time's up is handled only if the last tick left "0" on screen. Otherwise the
                // display and the bar are reset to a full countdown and nothing else happens.
                if (timerText.getText().equals("0")){

                    timerText.setText("STOP");

                    showTimeUp();
                    startFinishTimer(2);

                }else{
                    timerText.setText(Integer.toString(10));
                    progressBar.setProgress(timeDuration);
                }

            }
        }.start();

    }


      /**
       * Does not call super, so the back key only logs and the question cannot be dismissed with
       * it.
       */
      @Override
    public void onBackPressed() {
          Logger.info("Trivia", "popup back btn pressed");
    }

    /**
     * Every popup reads the same preferences file, and a missing key comes back as "".
     */
    public String getPref(String param) {
        SharedPreferences prefs =getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getString(param,"");
    }
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getPref right after sees the new value.
     */
    public void setPref(String param,String value) {

        SharedPreferences prefs = getSharedPreferences(Constants.prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(param, value);
        editor.apply();

    }


    /**
     * Closes the activity once timeDuration seconds have passed, and ignores the ticks.
     */
    private void startFinishTimer(int timeDuration){

        finishTimer=new CountDownTimer( timeDuration * 1000, 100)
        {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {

                finish();
            }
        }.start();

    }


    /**
     * Marks the tapped answer with the user-answer background and keeps the same 20 dp left
     * padding as the other answer styles.
     */
    private void highlightUserAnswer(Button button){

        int paddingDp = 20;
        int padding = toPixels(paddingDp);
        button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_round_useranswer));
        button.setPadding(padding, 0, 0, 0);
    }

    /**
     * Restores the neutral grey style, used when the player can no longer answer.
     */
    private void resetButton(Button button){

        int paddingDp = 20;
        int padding = toPixels(paddingDp);
        button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_roundgrey));
        button.setPadding(padding,0,0,0);
    }

    /**
     * Scales by the screen's horizontal physical dpi against the 160 dpi baseline. For example, 20
     * dp at xdpi 320 gives 20 * 2 = 40 px.
     */
    private int toPixels(int dp){

        int px=Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popupwindow);

        // StrictMode exists from API 9. permitAll lifts every main-thread restriction, including
        // disk and network access.
        if(Build.VERSION.SDK_INT>8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

         appContext=getApplicationContext();

        // Keeps the screen awake for the whole countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        double reduce=0.8;

        // Sizes the window to 80% of the width and 65% of the height. A 1080x1920 display gives
        // 864x1248, and the transparent background lets the rounded layout show through.
        int xreduced= (int)(width*reduce);
        int yreduced= (int)(height*0.65);

        getWindow().setLayout(xreduced,yreduced);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The question data must already be stored under these keys before this activity starts.
        // Missing keys show as empty text.
        question=getPref("question");
        answerA=getPref("ansA");
        answerB=getPref("ansB");
        answerC=getPref("ansC");
        quizAnswer=getPref("quizAns");
        quizId=getPref("quizID");

        TextView tv_question=findViewById(R.id.tv_question);
        tv_question.setText(question);

        answerButtonA = findViewById(R.id.ansA);
        answerButtonA.setText(answerA);

        answerButtonB = findViewById(R.id.ansB);
        answerButtonB.setText(answerB);

        answerButtonC = findViewById(R.id.ansC);
        answerButtonC.setText(answerC);

        userAnswer="";


        // A player already marked unable to continue sees the answers locked and grey. Any other
        // value, including a missing key, enables them.
        if(getPref("canContinue").equals("0")){
            answerButtonA.setEnabled(false);
            answerButtonB.setEnabled(false);
            answerButtonC.setEnabled(false);

            resetButton(answerButtonA);
            resetButton(answerButtonB);
            resetButton(answerButtonC);

        }
        else{
            answerButtonA.setEnabled(true);
            answerButtonB.setEnabled(true);
            answerButtonC.setEnabled(true);
        }

        // Each of the three listeners stores its choice before highlighting, then disables all
        // buttons so only one answer per question can be given.
        answerButtonA.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                userAnswer="1";
                setPref("userAnswer",userAnswer);

                highlightUserAnswer(answerButtonA);

                answerButtonA.setEnabled(false);
                answerButtonB.setEnabled(false);
                answerButtonC.setEnabled(false);

                Logger.info("Trivia", "click A");

                if (!userAnswer.equals("")){
                    // Sent only inside this app through LocalBroadcastManager; whichever receiver
                    // listens for "sendpoll" reacts to the stored answer.
                    Intent pollIntent = new Intent("sendpoll");
                    LocalBroadcastManager.getInstance(PopUp.this).sendBroadcast(pollIntent);
                }
            }
        });

        answerButtonB.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                userAnswer="2";

                setPref("userAnswer",userAnswer);

                highlightUserAnswer(answerButtonB);

                answerButtonA.setEnabled(false);
                answerButtonB.setEnabled(false);
                answerButtonC.setEnabled(false);
                Logger.info("Trivia", "click B");

                if (!userAnswer.equals("")){
                    Intent pollIntent = new Intent("sendpoll");
                    LocalBroadcastManager.getInstance(PopUp.this).sendBroadcast(pollIntent);
                }
            }
        });


        answerButtonC.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                userAnswer="3";
                setPref("userAnswer",userAnswer);
                highlightUserAnswer(answerButtonC);

                answerButtonA.setEnabled(false);
                answerButtonB.setEnabled(false);
                answerButtonC.setEnabled(false);

                Logger.info("Trivia", "click C");
                if (!userAnswer.equals("")){
                    Intent pollIntent = new Intent("sendpoll");
                    LocalBroadcastManager.getInstance(PopUp.this).sendBroadcast(pollIntent);
                }

            }
        });

        progressBar = findViewById(R.id.progressBar);
        timerText=findViewById(R.id.texttimer);

        // Also the maximum of the progress bar's visible countdown, which the onFinish reset
        // relies on.
        final int timeDuration=10;

        startQuestionTimer(timeDuration);

        // Closing is deferred by the "delay" preference in seconds. For example, "3" gives 3000
        // ms. A missing or non-numeric value makes parseInt throw NumberFormatException.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("Trivia","received broadcast popup: "+intent.toString());

                if (intent.getAction().equals("finish_popup")) {

                    String delaytime=getPref("delay");
                    int delayMillis=1000*Integer.parseInt(delaytime);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, delayMillis);

                }

            }
        };
        // Registered for the same action the receiver checks, so the equals test matches on every
        // delivery.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_popup"));


        resultButton=findViewById(R.id.btnrightwrong);
        resultButton.setVisibility(View.INVISIBLE);

    }

    /**
     * The receiver must be unregistered here, because it was registered in onCreate and would
     * otherwise outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        questionTimer.cancel();
        if (finishTimer != null) {
            finishTimer.cancel();
        }
        releaseMediaPlayer();
    }

    /**
     * Resets and frees the current player and clears the field. Any exception thrown on the way is
     * only printed.
     */
    private void releaseMediaPlayer() {
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
