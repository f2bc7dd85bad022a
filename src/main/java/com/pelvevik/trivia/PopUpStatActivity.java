/*
 * Shows the answer statistics after a question. It reads the question data, the vote counts and
 * the player's stored answer from shared preferences, marks the correct option, and shows either a
 * correct banner or the eliminated banner with the player's wrong pick marked. The window closes
 * on its own after ten seconds, or earlier when a local "finish_popup" broadcast arrives and the
 * stored delay has passed.
 */
package com.pelvevik.trivia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PopUpStatActivity extends AppCompatActivity {

    private Button buttonA, buttonB, buttonC;
    /**
     * correctButton points at the button matching quizAns and stays null when quizAns is not "1",
     * "2" or "3".
     */
    private Button correctButton, resultButton;

    /**
     * Started at the end of onCreate and cancelled in onDestroy.
     */
    private CountDownTimer finishTimer;

    private String question, answerA, answerB, answerC, quizAnswer, userAnswer, quizId, originalQuestion, originalAnswerA, originalAnswerB, originalAnswerC;

    private BroadcastReceiver finishReceiver;

    /**
     * Correct and wrong styles share the 20 dp left padding so the labels stay aligned.
     */
    private void highlightCorrect(Button button) {

        int paddingDp = 20;
        int padding = toPixels(paddingDp);
        button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_round_correctanswer));
        button.setPadding(padding, 0, 0, 0);
    }

    /**
     * 20 dp on a 320 xdpi screen becomes 20 * (320 / 160) = 40 px.
     */
    private int toPixels(int dp) {

        int px = Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private void highlightWrong(Button button) {

        int paddingDp = 20;
        int padding = toPixels(paddingDp);
        button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_round_wronganswer));
        button.setPadding(padding, 0, 0, 0);
    }

    /**
     * Does not call super, so back cannot dismiss the statistics early.
     */
    @Override
    public void onBackPressed() {
        Logger.info("Trivia", "popup back btn pressed");
    }

    /**
     * Only the end of the countdown matters, and it closes the activity.
     */
    private void startFinishTimer(int timeDuration) {

        finishTimer = new CountDownTimer(timeDuration * 1000, 100) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                finish();
            }
        }.start();

    }

    /**
     * Returns "" for keys that were never stored.
     */
    public String getPref(String param) {
        SharedPreferences prefs = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getString(param, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_up_stat);

        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        double reduce = 0.8;

        // The window covers 80% of the width and 65% of the height, for example 864x1248 on a
        // 1080x1920 display.
        int xreduced = (int) (width * reduce);
        int yreduced = (int) (height * 0.65);

        getWindow().setLayout(xreduced, yreduced);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        question = getPref("question");
        answerA = getPref("ansA");
        answerB = getPref("ansB");
        answerC = getPref("ansC");
        quizAnswer = getPref("quizAns");
        quizId = getPref("quizID");

        // The "ori" keys hold the question and answer texts shown here, in place of the plain
        // question and answer keys.
        originalQuestion = getPref("oriquestion");
        originalAnswerA = getPref("oriansa");
        originalAnswerB = getPref("oriansb");
        originalAnswerC = getPref("oriansc");

        TextView tv_question = findViewById(R.id.tv_question);
        tv_question.setText(originalQuestion);

        buttonA = findViewById(R.id.ansA);
        buttonA.setText(answerA);

        buttonB = findViewById(R.id.ansB);
        buttonB.setText(answerB);

        buttonC = findViewById(R.id.ansC);
        buttonC.setText(answerC);

        // Results are display-only, so no answer can be tapped.
        buttonA.setEnabled(false);
        buttonB.setEnabled(false);
        buttonC.setEnabled(false);

        String statA = getPref("statA");
        String statB = getPref("statB");
        String statC = getPref("statC");

        String percentA = getPref("percentA");
        String percentB = getPref("percentB");
        String percentC = getPref("percentC");

        // These labels replace the ones set just above, each adding its vote count in brackets,
        // for example "Paris (42)".
        buttonA.setText(originalAnswerA + " (" + statA + ")");
        buttonB.setText(originalAnswerB + " (" + statB + ")");
        buttonC.setText(originalAnswerC + " (" + statC + ")");

        // Answers are coded "1" to "3" for A to C, the same codes PopUp stores when a button is
        // tapped.
        if (quizAnswer.equals("1")) {
            correctButton = buttonA;
            highlightCorrect(buttonA);
        } else if (quizAnswer.equals("2")) {
            correctButton = buttonB;
            highlightCorrect(buttonB);
        } else if (quizAnswer.equals("3")) {
            correctButton = buttonC;
            highlightCorrect(buttonC);
        }

        int paddingDp = 20;
        int horizontalPadding = toPixels(paddingDp);
        int verticalPadding = toPixels(0);

        resultButton = findViewById(R.id.btncorrectwrong);

        userAnswer = getPref("userAnswer");

        Logger.info("Trivia", "answer: " + quizAnswer + " useranswer:" + userAnswer);

        // A plain string match. A missing or "0" answer never equals a valid quizAns, so it takes
        // the else branch and highlights nothing. If both values are empty, they count as correct.
        if (userAnswer.equals(quizAnswer)) {

            resultButton.setText(R.string.tx_correct);

            resultButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_roundgreen));
            resultButton.setTextColor(getResources().getColor(R.color.colorWhite));
            resultButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        } else {

            String message = CharHelper.codePointToString(0x1F625) + " Tylko ogl\u0105dasz";
            resultButton.setText(message);
            resultButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_eliminated));
            resultButton.setTextColor(getResources().getColor(R.color.colorWhite));
            resultButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            // Only a real choice gets the wrong style; the correct button keeps its highlight
            // because the two codes differ here.
            if (userAnswer.equals("1")) {
                highlightWrong(buttonA);
            } else if (userAnswer.equals("2")) {
                highlightWrong(buttonB);
            } else if (userAnswer.equals("3")) {
                highlightWrong(buttonC);
            }
        }

        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Logger.info("Trivia", "received broadcast: " + intent.toString());
                if (intent.getAction().equals("finish_popup")) {

                    String delaytime = getPref("delay");
                    // The stored delay is in seconds. For example, "2" gives 2000 ms, and a
                    // missing value makes parseInt throw NumberFormatException.
                    int delayMillis = 1000 * Integer.parseInt(delaytime);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, delayMillis);
                }

            }
        };
        // Unregistered in onDestroy, paired with this registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_popup"));

        startFinishTimer(10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        finishTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }
}
