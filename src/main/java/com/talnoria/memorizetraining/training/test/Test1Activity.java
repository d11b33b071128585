/*
 * Runs a timed multiple-choice quiz over the word list passed in the launching Intent, one word
 * per question, and then records the result and shows a score dialog. Each question follows the
 * same path: setData fills four buttons and calls startTest, whose scheduler counts down and moves
 * the word down the screen. A tap or a timeout ends in checkAnswer, which marks the buttons and
 * waits one second, and then nextTest either loads the next word or calls showResult. The
 * lifecycle callbacks, the back key and the settings button all go through pauseTest and
 * resumeTest, using the isTesting and isPause flags to decide whether to continue the countdown or
 * skip to the next question.
 */
package com.talnoria.memorizetraining.training.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.WordParcelable;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.helper.TimeScheduler;
import com.talnoria.memorizetraining.helper.sound.SoundPlayer;
import com.talnoria.memorizetraining.settings.SettingsTestActivity;

import java.util.ArrayList;
import java.util.Random;

import me.grantland.widget.AutofitHelper;

public class Test1Activity extends Activity implements View.OnClickListener {

    private final static String CORRECT_SOUND = "correct";

    private final static String INCORRECT_SOUND = "incorrect";

    /**
     * Number of 100 ms scheduler ticks per countdown second.
     */
    private final static int TIME_DELAY_UNIT = 10;

    /**
     * Pixels added to the word's top margin on each tick, so the word drops ten times this
     * distance per counted second.
     */
    private final static int TOP_MARGIN_UNIT = 10;

    /**
     * Buttons per question: the correct meaning plus one fewer distractors fetched from the
     * database.
     */
    private final static int ANSWER_MAX_COUNT = 4;

    private int lectureID;

    private String lectureName;

    private String contentsName;

    private ArrayList<WordParcelable> wordParcelableList;

    private DBPool dbPool;

    private TextView txtWord;

    private TextView txtAnswer;

    private TextView txtTimer;

    private TextView txtProgressCount;

    private ImageView imgGage;

    private ImageView imgGagePoint;

    private WordParcelable wordParcelable;

    /**
     * Position of the current question in wordParcelableList. It runs from 0 to TEST_MAX_COUNT -
     * 1, so the list must hold at least TEST_MAX_COUNT words, or get throws.
     */
    private int index;

    /**
     * Countdown seconds summed over every question, shown as minutes and seconds in the result
     * dialog. The one-second pause after an answer is not counted.
     */
    private int elapsedTime;

    /**
     * Ticks since the current question began, used only to tell when TIME_DELAY_UNIT ticks make up
     * a second.
     */
    private int duration;

    /**
     * Zero-based button position (0..3) that holds the correct meaning for the current question.
     */
    private int answerIndex;

    /**
     * Seconds left for the current question. When it reaches 0, the next tick is handled as a
     * timeout.
     */
    private int time;

    private boolean mSoundOn;

    private boolean mVibrationOn;

    /**
     * True only while the countdown runs and no answer has been taken. checkAnswer clears it first
     * so that a second tap, or a tap racing a timeout, is ignored.
     */
    private boolean isTesting;

    /**
     * Set by pauseTest so that the next onResume resumes instead of loading a fresh question.
     */
    private boolean isPause;

    /**
     * Set once showResult runs. After that, taps, the back key and lifecycle pauses no longer
     * touch the test.
     */
    private boolean isFinished;

    /**
     * Words answered correctly in this run. Its size is the score, and it replaces the stored
     * progress when it beats it.
     */
    private ArrayList<WordParcelable> correctList;

    /**
     * Drives the per-question countdown ticks. The other scheduler fires once, one second after an
     * answer, to advance.
     */
    private TimeScheduler timeSchedulerTest;

    private TimeScheduler timeSchedulerEnd;

    private SoundPlayer rawSoundPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test1);

        // A missing lecture id falls back to 0.
        lectureID = getIntent().getIntExtra("lecture_id", 0);
        lectureName = getIntent().getStringExtra("lecture_name");
        contentsName = getIntent().getStringExtra("contents_name");
        wordParcelableList = getIntent().getParcelableArrayListExtra("word_list");
        index = 0;
        elapsedTime = 0;
        correctList = new ArrayList<WordParcelable>();

        dbPool = DBPool.getInstance(this);
        rawSoundPlayer = SoundPlayer.getSharedInstance();

        txtWord = (TextView) findViewById(R.id.txtWord);
        AutofitHelper.create(txtWord);
        txtAnswer = (TextView) findViewById(R.id.txtAnswer);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtProgressCount = (TextView) findViewById(R.id.txtProgressCount);
        imgGage = (ImageView) findViewById(R.id.imgGage);
        imgGagePoint = (ImageView) findViewById(R.id.imgGagePoint);

        timeSchedulerTest = new TimeScheduler();
        timeSchedulerEnd = new TimeScheduler();

        findViewById(R.id.btnAnswer1).setOnClickListener(this);
        findViewById(R.id.btnAnswer2).setOnClickListener(this);
        findViewById(R.id.btnAnswer3).setOnClickListener(this);
        findViewById(R.id.btnAnswer4).setOnClickListener(this);

        ((TextView) findViewById(R.id.txtTitle)).setText(lectureName);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgSetting).setOnClickListener(this);

        // The bundled asset font is applied only for the default business code, and the system
        // font is kept otherwise.
        if (dbPool.getContents().getBizCode().equals(Define.BIZ_CODE_DEFAULT)) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), Define.FONT_NAME);
            txtWord.setTypeface(typeface);
            ((TextView) findViewById(R.id.txtTitle)).setTypeface(typeface);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Before the first layout pass the gauge's parent width can still be 0, so the gauge is
        // recomputed once the window has focus and views are measured.
        setProgressLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume isPause is false, so the first question is loaded. After a pause,
        // the current question continues with its remaining time instead, or, once answered, the
        // next one starts.
        if (!isFinished) {
            if (isPause) {
                resumeTest();
            } else {
                setData();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!isFinished) {
            pauseTest();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both schedulers are stopped so that no tick or delayed nextTest runs against a destroyed
        // activity.
        timeSchedulerTest.stopScheduler();
        timeSchedulerEnd.stopScheduler();
        rawSoundPlayer.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :
                // Back during the test opens the confirm dialog. After the result is shown, the
                // result dialog's own key handling takes over.
                if (!isFinished) showAlert();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Once the result is shown, every button on the activity is inert.
        if (!isFinished) {
            switch (v.getId()) {
                case R.id.imgBack :
                    showAlert();
                    break;
                case R.id.imgSetting :
                    startActivity(new Intent(this, SettingsTestActivity.class));
                    break;
                case R.id.btnAnswer1 :
                    checkAnswer(1);
                    break;
                case R.id.btnAnswer2 :
                    checkAnswer(2);
                    break;
                case R.id.btnAnswer3 :
                    checkAnswer(3);
                    break;
                case R.id.btnAnswer4 :
                    checkAnswer(4);
                    break;
                default :
                    break;
            }
        }
    }

    private void setData() {
        wordParcelable = wordParcelableList.get(index);
        // Picks 0..3, the slot for the correct meaning. For example, 2 means the distractors fill
        // slots 0, 1 and 3 and btnAnswer3 is correct.
        answerIndex = new Random().nextInt(ANSWER_MAX_COUNT);

        final ArrayList<String> answerList = dbPool.getTest1Answer(lectureID, wordParcelable.getId(), ANSWER_MAX_COUNT - 1);
        // Inserting at answerIndex shifts later distractors right, giving a list of exactly four
        // entries when the database returns three.
        answerList.add(answerIndex, wordParcelable.getMeaning());

        time = Define.TEST_MAX_TIME;
        // The previous question's flags are reset here, and startTest at the end sets isTesting
        // again.
        isTesting = false;
        isFinished = false;
        duration = 0;

        // Sound and vibration preferences are re-read for each question, so changes made in
        // settings apply from the next word.
        loadSettings();

        for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
            // Button i+1 is looked up by resource name, so answerList entry i is shown on
            // btnAnswer(i+1) and checkAnswer's answerNo matches i + 1.
            final Button btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));

            btnAnswer.setAlpha(Define.ALPHA_100);
            btnAnswer.setBackgroundResource(R.drawable.test_btn_selector);
            btnAnswer.setSelected(false);
            btnAnswer.setText(answerList.get(i));
            btnAnswer.setTextColor(getResources().getColor(R.color.default_color));
        }

        initWord();
        txtWord.setAlpha(Define.ALPHA_100);
        txtWord.setText(wordParcelable.getWord());
        txtAnswer.setVisibility(View.INVISIBLE);
        txtTimer.setText(time + "");
        // The total is fixed at 20, matching index == TEST_MAX_COUNT - 1 in nextTest and the
        // 20ths in setProgressLayout and the result dialog. For example, index 2 shows "03/20".
        txtProgressCount.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, index + 1, Define.TEST_MAX_COUNT));
        findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_100);
        findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_100);

        setProgressLayout();
        startTest();
    }

    private void setProgressLayout() {
        final int originWidth = ((RelativeLayout) imgGage.getParent()).getWidth();
        // Gauge width is the parent width split into TEST_MAX_COUNT steps, filled up to the
        // current question. With a 1000 px parent, 20 questions and index 4, each step is 50 px
        // and the width is 250.
        final int imgGageWidth = (int) ((originWidth / (float) Define.TEST_MAX_COUNT) * (index + 1));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgGage.getLayoutParams();
        params.width = imgGageWidth;
        imgGage.setLayoutParams(params);
        imgGage.invalidate();

        RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) imgGagePoint.getLayoutParams();
        // The point's left margin puts its centre on the gauge's end. With a 250 px gauge and a 40
        // px point, the margin is 230.
        pointParams.setMargins(imgGageWidth - (imgGagePoint.getWidth() / 2), pointParams.topMargin, pointParams.rightMargin, pointParams.bottomMargin);
        imgGagePoint.setLayoutParams(pointParams);
        imgGagePoint.invalidate();
    }

    private void loadSettings() {
        mSoundOn = SharedPreferenceHelper.getTestSound(this);
        mVibrationOn = SharedPreferenceHelper.getTestVibration(this);

    }

    private void initWord() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtWord.getLayoutParams();
        // The falling word returns to the top. This runs for each new question and when an answer
        // stops the drop.
        params.topMargin = 0;
        txtWord.setLayoutParams(params);
    }

    private void startTest() {
        // Set before the scheduler starts so that the first tick, which runs with no delay, is
        // already accepted by checkAnswer.
        isTesting = true;

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtWord.getLayoutParams();

        // ticks every 100 ms; every tenth tick counts down one second
        timeSchedulerTest.startScheduler(0L, 100L, new TimeScheduler.TimerScheduleListener() {

            @Override
            public void handleMessage(TimeScheduler scheduler) {
                duration++;

                // When time has reached 0, the next tick is reported as answerNo 0, the timeout
                // case, which checkAnswer treats as wrong.
                if (time == 0) {
                    checkAnswer(0);
                } else {
                    // The same params object is changed on every tick. After a resume it is read
                    // again from txtWord, so the drop continues from the current position.
                    params.topMargin += TOP_MARGIN_UNIT;
                    txtWord.setLayoutParams(params);
                    txtWord.invalidate();

                    // With TIME_DELAY_UNIT at 10, ticks 10, 20, 30 and so on each take one second
                    // off the timer.
                    if (duration % TIME_DELAY_UNIT == 0) {
                        elapsedTime++;
                        time--;
                        txtTimer.setText(time + "");
                        txtTimer.invalidate();
                    }
                }
            }
        });
    }

    private void checkAnswer(int answerNo) {
        if (isTesting) {
            isTesting = false;

            // The countdown stops before the buttons are restyled, so no late tick can call
            // checkAnswer(0) again.
            timeSchedulerTest.stopScheduler();
            initWord();
            txtWord.setAlpha(Define.ALPHA_50);
            findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_50);
            findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_50);

            // answerNo 0 means the time ran out. Only the correct button is highlighted, and the
            // rest are dimmed.
            if (answerNo == 0) {
                txtAnswer.setText(getResources().getString(R.string.test_incorrect));
                txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));

                playRawSound(INCORRECT_SOUND);
                vibrate();

                for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
                    final Button btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1),"id", getPackageName()));
                    if (i == answerIndex) {
                        btnAnswer.setBackgroundResource(R.drawable.test_btn_incorrect);
                        btnAnswer.setTextColor(Color.BLACK);
                    } else {
                        btnAnswer.setAlpha(Define.ALPHA_50);
                        btnAnswer.setSelected(false);
                    }
                }
            } else {
                for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
                    final Button btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1),"id", getPackageName()));

                    // The tapped button is marked selected. If it is in the correct slot, the word
                    // counts toward the score, and otherwise it is dimmed and the answer is wrong.
                    if (i + 1 == answerNo) {
                        btnAnswer.setSelected(true);
                        if (i == answerIndex) {
                            btnAnswer.setTextColor(Color.BLACK);
                            correctList.add(wordParcelable);

                            txtAnswer.setText(getResources().getString(R.string.test_correct));
                            txtAnswer.setTextColor(getResources().getColor(R.color.default_color));

                            playRawSound(CORRECT_SOUND);
                        } else {
                            btnAnswer.setAlpha(Define.ALPHA_50);
                            btnAnswer.setTextColor(Color.BLACK);

                            txtAnswer.setText(getResources().getString(R.string.test_incorrect));
                            txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));

                            playRawSound(INCORRECT_SOUND);
                            vibrate();
                        }
                    } else if (i == answerIndex) {
                        // The correct slot, when not the one tapped, gets the highlight background
                        // so the right meaning is shown.
                        btnAnswer.setBackgroundResource(R.drawable.test_btn_incorrect);
                        btnAnswer.setTextColor(Color.BLACK);
                    } else {
                        btnAnswer.setAlpha(Define.ALPHA_50);
                        btnAnswer.setSelected(false);
                    }
                }
            }

            txtAnswer.setVisibility(View.VISIBLE);
            // After a one-second pause showing the verdict, the next question or the result
            // follows. If the activity pauses first, pauseTest cancels this and resumeTest calls
            // nextTest directly.
            timeSchedulerEnd.startScheduler(1000L, new TimeScheduler.TimerScheduleListener() {
                @Override
                public void handleMessage(TimeScheduler scheduler) {
                    nextTest();
                }
            });
        }
    }

    private void nextTest() {
        timeSchedulerEnd.stopScheduler();

        // The last index is TEST_MAX_COUNT - 1, so with 20 questions the result appears after
        // index 19 is answered.
        if (index == Define.TEST_MAX_COUNT - 1) {
            showResult();
        } else {
            index++;
            setData();
        }
    }

    private void pauseTest() {
        isPause = true;

        // The countdown is stopped only while it is running. The one-shot advance scheduler is
        // always stopped.
        if (isTesting) {
            timeSchedulerTest.stopScheduler();
        }
        timeSchedulerEnd.stopScheduler();
    }

    private void resumeTest() {
        isPause = false;

        // Preferences are re-read because the settings screen may have changed them while paused.
        loadSettings();
        if (isTesting) {
            startTest();
        } else {
            // The question was already answered and its delayed advance was cancelled by
            // pauseTest, so the test moves on at once.
            nextTest();
        }
    }

    private void showResult() {
        isFinished = true;

        // Records that the lecture's test was taken, whatever the score.
        dbPool.checkContentsProgress(lectureID, Define.TYPE_TEST);

        // Stored per-word progress is replaced only by a strictly better run. With 12 stored and
        // 12 correct now, the old set stays.
        if (correctList.size() > dbPool.getProgressCountsByLectureID(lectureID, Define.TYPE_TEST)) {
            dbPool.deleteTestProgressByLectureID(lectureID);

            for (WordParcelable wordParcelable : correctList) {
                dbPool.checkProgress(lectureID, wordParcelable.getId(), Define.TYPE_TEST);
            }
        }

        // The dialog cannot be dismissed by touching outside or by cancel, so leaving goes through
        // its own buttons or the back key.
        final TestResultDialog testResultDialog = new TestResultDialog(this);
        testResultDialog.setCancelable(false);
        testResultDialog.setCanceledOnTouchOutside(false);
        testResultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        testResultDialog.show();
    }

    private void showAlert() {
        // The countdown, or the wait after an answer, is stopped while the dialog is open. Cancel
        // resumes it, and Done closes the test with RESULT_CANCELED.
        pauseTest();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.test_dialog_message));
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_button_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                resumeTest();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.dialog_done_button_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        builder.create().show();
    }

    private void vibrate() {
        // The 100 ms buzz is used only for wrong answers and timeouts, and only when the
        // preference is on.
        if (mVibrationOn) {
            final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }
    }

    private void playRawSound(String sound) {
        // The sound name is resolved to a raw resource id at play time, so "correct" and
        // "incorrect" must exist as raw resources.
        if (mSoundOn) rawSoundPlayer.play(this, getResources().getIdentifier(sound, "raw", getPackageName()));
    }

    /**
     * Fills the result dialog from the activity's fields. Its buttons restart a new test or
     * return, and either way the activity is finished.
     */
    private class TestResultDialog extends Dialog implements View.OnClickListener {
        public TestResultDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.test_result_dialog);

            ((TextView) findViewById(R.id.txtContentsName)).setText(contentsName);
            ((TextView) findViewById(R.id.txtLectureName)).setText(lectureName);
            ((TextView) findViewById(R.id.txtProgress)).setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, correctList.size(), Define.TEST_MAX_COUNT));
            ((TextView) findViewById(R.id.txtTime)).setText(String.format(Define.FORMAT_TEST_TIME, elapsedTime / 60, elapsedTime % 60));

            // The score is the fraction of questions answered correctly. With 13 of 20, it is
            // 0.65.
            final float score = correctList.size() / (float) Define.TEST_MAX_COUNT;

            for (int i = 1; i <= Define.TEST_MAX_STAR; i++) {
                final ImageView imgStar = (ImageView) findViewById(getResources().getIdentifier("imgStar" + i, "id", getPackageName()));

                // Star i is lit when the scaled score reaches it. With five stars and a score of
                // 0.65, 3.25 lights stars 1 to 3.
                if (Define.TEST_MAX_STAR * score >= i) {
                    imgStar.setSelected(true);
                } else {
                    imgStar.setSelected(false);
                }
            }
            findViewById(R.id.imgRestart).setOnClickListener(this);
            findViewById(R.id.imgList).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgRestart:
                    final Intent intent = new Intent(Test1Activity.this, TestIntroActivity.class);
                    // The restart picks a test type from 1 to TEST_TYPE_COUNT at random and takes
                    // a fresh word list from the database for the intro screen.
                    intent.putExtra("test_type", new Random().nextInt(Define.TEST_TYPE_COUNT) + 1);
                    intent.putExtra("lecture_id", lectureID);
                    intent.putExtra("lecture_name", lectureName);
                    intent.putExtra("contents_name", dbPool.getContents().getContentsName());
                    intent.putParcelableArrayListExtra("word_list", dbPool.getTestProblem(lectureID));
                    startActivity(intent);
                    dismiss();
                    finish();
                    break;
                case R.id.imgList:
                    dismiss();
                    finish();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK :
                    // Back on the result dialog leaves the test entirely, the same as the list
                    // button.
                    dismiss();
                    finish();
                    break;
                default:
                    break;
            }

            return false;
        }
    }

}
