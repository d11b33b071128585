/*
 * Runs a timed matching quiz: for each word in the passed list, two word buttons and two meaning
 * buttons show the right word, the right meaning and one decoy of each from the database, and the
 * player taps a word and a meaning that belong together. setData loads a question and startTest
 * runs a once-per-second countdown. checkAnswer keeps the first tap in beforeButton, then scores
 * the pair or a timeout and starts a one-second delay whose callback, nextTest, loads the next
 * index or calls showResult. The flags isTesting, isPause and isFinished are shared by the
 * lifecycle callbacks, the click handler and both timers, so pausing stops whichever timer runs
 * and resuming restarts the countdown or moves on. After the last question the best score per
 * lecture is stored and a result dialog offers a restart or a return.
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
import java.util.Collections;
import java.util.Random;

import me.grantland.widget.AutofitHelper;

public class Test2Activity extends Activity implements View.OnClickListener {

    private static final String INCORRECT_SOUND = "incorrect";
    private static final String CORRECT_SOUND = "correct";

    /**
     * Passed to checkAnswer as the answer number when the countdown runs out; button numbers 1 to
     * 4 never equal it.
     */
    private static final int TYPE_ANSWER_NULL = 0;
    /**
     * Used as button tags: the first two buttons carry TYPE_ANSWER_WORD and the last two
     * TYPE_ANSWER_MEANING, so two taps with equal tags are in the same column.
     */
    private static final int TYPE_ANSWER_WORD = 1;
    private static final int TYPE_ANSWER_MEANING = 2;

    /**
     * Number of answer buttons; loops build the ids btnAnswer1 to btnAnswer4 from it, so it must
     * match the layout.
     */
    private static final int ANSWER_MAX_COUNT = 4;

    private int lectureID;
    private String lectureName;
    private String contentsName;
    private ArrayList<WordParcelable> wordParcelableList;
    private WordParcelable wordParcelable;

    /**
     * Seconds left for the current question, reset to Define.TEST_MAX_TIME by setData and lowered
     * by each countdown tick.
     */
    private int time;
    /**
     * Zero-based position of the current question in wordParcelableList; it also sizes the
     * progress gauge and the shown count.
     */
    private int index;
    /**
     * Seconds counted down over all questions, set to 0 only in onCreate, and shown as minutes and
     * seconds in the result dialog.
     */
    private int elapsedTime;

    /**
     * True only while a question accepts taps; checkAnswer ignores input when false, and pauseTest
     * and resumeTest use it to tell a live question from one already answered.
     */
    private boolean isTesting;
    private boolean isPause;
    /**
     * Set by showResult; once true, clicks, pausing and resuming do nothing.
     */
    private boolean isFinished;

    private boolean mSoundOn;
    private boolean mVibrationOn;

    private DBPool dbPool;
    private SoundPlayer rawSoundPlayer;

    /**
     * The correct word and the decoy word in shuffled order; entry i is shown on button i + 1.
     */
    private ArrayList<String> answerWordList;
    /**
     * The correct meaning and the decoy meaning in shuffled order, shown on buttons 3 and 4.
     */
    private ArrayList<String> answerMeaningList;

    /**
     * Words answered correctly in this run; its size is the score, and its contents replace stored
     * progress when the score improves.
     */
    private ArrayList<WordParcelable> correctList;

    private TextView txtAnswer;
    private TextView txtTimer;
    private TextView txtProgressCount;
    private ImageView imgGage;
    private ImageView imgGagePoint;

    /**
     * First button of a pending pair, or null when no button is selected; cleared for each
     * question.
     */
    private Button beforeButton;

    /**
     * Drives the per-second countdown while a question is live.
     */
    private TimeScheduler timeSchedulerTest;
    /**
     * Runs the move to the next question one second after an answer; nextTest stops it, so it acts
     * once.
     */
    private TimeScheduler timeSchedulerEnd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test2);

        // The lecture id keys every database call here; 0 is used if the extra is missing.
        this.lectureID = getIntent().getIntExtra("lecture_id", 0);
        this.lectureName = getIntent().getStringExtra("lecture_name");
        this.contentsName = getIntent().getStringExtra("contents_name");

        // setData reads this list by index up to Define.TEST_MAX_COUNT - 1, so it needs at least
        // that many entries.
        this.wordParcelableList = getIntent().getParcelableArrayListExtra("word_list");

        this.index = 0;
        this.elapsedTime = 0;

        this.correctList = new ArrayList<>();

        this.dbPool = DBPool.getInstance(this);
        this.rawSoundPlayer = SoundPlayer.getSharedInstance();

        this.txtAnswer = (TextView) findViewById(R.id.txtAnswer);
        this.txtTimer = (TextView) findViewById(R.id.txtTimer);
        this.txtProgressCount = (TextView) findViewById(R.id.txtProgressCount);
        this.imgGage = (ImageView) findViewById(R.id.imgGage);
        this.imgGagePoint = (ImageView) findViewById(R.id.imgGagePoint);

        this.timeSchedulerTest = new TimeScheduler();
        this.timeSchedulerEnd = new TimeScheduler();

        Button btnAnswer1 = (Button) findViewById(R.id.btnAnswer1);
        btnAnswer1.setOnClickListener(this);
        // Only the two word buttons get auto-fitting text.
        AutofitHelper.create(btnAnswer1);
        Button btnAnswer2 = (Button) findViewById(R.id.btnAnswer2);
        btnAnswer2.setOnClickListener(this);
        AutofitHelper.create(btnAnswer2);
        Button btnAnswer3 = (Button) findViewById(R.id.btnAnswer3);
        btnAnswer3.setOnClickListener(this);
        Button btnAnswer4 = (Button) findViewById(R.id.btnAnswer4);
        btnAnswer4.setOnClickListener(this);

        ((TextView) findViewById(R.id.txtTitle)).setText(this.lectureName);

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgSetting).setOnClickListener(this);

        // The asset font is applied only when the contents' business code equals the default one.
        if (dbPool.getContents().getBizCode().equals(Define.BIZ_CODE_DEFAULT)) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), Define.FONT_NAME);
            btnAnswer1.setTypeface(typeface);
            btnAnswer2.setTypeface(typeface);
            btnAnswer3.setTypeface(typeface);
            btnAnswer4.setTypeface(typeface);
            ((TextView) findViewById(R.id.txtTitle)).setTypeface(typeface);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Gauge sizes depend on laid-out view widths, which are zero before layout; setData also
        // calls this for each question.
        setProgressLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On first resume a question is loaded. After a pause, only the countdown restarts, so the
        // current question is kept, unless it was answered and the next one starts.
        if (!this.isFinished) {
            if (this.isPause) {
                resumeTest();
            } else {
                setData();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // After showResult nothing is paused, so the result dialog stays as it is.
        if (!this.isFinished) {
            pauseTest();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping both timers and the sound keeps a countdown tick or the delayed nextTest from
        // running after the activity is gone.
        this.timeSchedulerTest.stopScheduler();
        this.timeSchedulerEnd.stopScheduler();
        this.rawSoundPlayer.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Once the test is finished, back is not intercepted here.
                if (!this.isFinished) {
                    showAlert();
                }
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // All taps, including the back and settings icons, are ignored after the result is shown;
        // the result dialog has its own handlers.
        if (!this.isFinished) {
            switch (v.getId()) {
                case R.id.imgBack:
                    showAlert();
                    break;
                case R.id.imgSetting:
                    // Opening settings pauses this activity, and on return resumeTest reloads the
                    // sound and vibration settings.
                    startActivity(new Intent(this, SettingsTestActivity.class));
                    break;
                case R.id.btnAnswer1:
                    checkAnswer(1);
                    break;
                case R.id.btnAnswer2:
                    checkAnswer(2);
                    break;
                case R.id.btnAnswer3:
                    checkAnswer(3);
                    break;
                case R.id.btnAnswer4:
                    checkAnswer(4);
                    break;
            }
        }
    }

    /**
     * Loads the question at index: fetches one decoy word and one decoy meaning for the current
     * word, resets per-question state and all buttons, then starts the countdown. getTest2Problem
     * must return at least two entries, the decoy word first and the decoy meaning second.
     */
    private void setData() {
        this.wordParcelable = this.wordParcelableList.get(this.index);

        ArrayList<String> problem = this.dbPool.getTest2Problem(this.lectureID, this.wordParcelable.getId());

        this.answerWordList = new ArrayList<>();
        this.answerMeaningList = new ArrayList<>();

        this.answerWordList.add(this.wordParcelable.getWord());
        this.answerWordList.add(problem.get(0));
        // Shuffling each pair separately lets the right word and the right meaning land on either
        // button of their column.
        Collections.shuffle(this.answerWordList);

        this.answerMeaningList.add(this.wordParcelable.getMeaning());
        this.answerMeaningList.add(problem.get(1));
        Collections.shuffle(this.answerMeaningList);

        time = Define.TEST_MAX_TIME;
        isTesting = false;
        isFinished = false;
        // Clearing the pending selection stops a tap from the last question from pairing with one
        // in this question.
        this.beforeButton = null;

        loadSettings();

        // The first two buttons show words, the last two show meanings
        for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
            Button btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));
            btnAnswer.setAlpha(Define.ALPHA_100);
            btnAnswer.setBackgroundResource(R.drawable.test_btn_selector);
            btnAnswer.setSelected(false);
            btnAnswer.setTextColor(getResources().getColor(R.color.default_color));
            // The tag records the column, which checkAnswer compares to spot two taps in the same
            // column.
            btnAnswer.setTag(i < 2 ? TYPE_ANSWER_WORD : TYPE_ANSWER_MEANING);

            if (i < 2) {
                btnAnswer.setText(this.answerWordList.get(i % 2));
            } else {
                // i % 2 maps buttons 3 and 4 to entries 0 and 1 of the meaning list.
                btnAnswer.setText(this.answerMeaningList.get(i % 2));
            }
        }

        this.txtAnswer.setVisibility(View.INVISIBLE);

        this.txtTimer.setText("" + time);
        // Shows the one-based question number, so index 0 appears as 1 of Define.TEST_MAX_COUNT.
        this.txtProgressCount.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, this.index + 1, Define.TEST_MAX_COUNT));

        // Restores the navigation and progress bars that checkAnswer dimmed after the last answer.
        findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_100);
        findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_100);
        setProgressLayout();

        startTest();
    }

    /**
     * Sizes the filled gauge to the share of questions reached and centres the point image on its
     * end. For a parent 500 px wide, a TEST_MAX_COUNT of 10 and index 2, the gauge is 500 / 10 * 3
     * = 150 px, and a 20 px point gets a left margin of 140 px.
     */
    private void setProgressLayout() {
        int width = ((RelativeLayout) this.imgGage.getParent()).getWidth();

        int gageWidth = (int) ((width / (float) Define.TEST_MAX_COUNT) * (this.index + 1));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.imgGage.getLayoutParams();
        params.width = gageWidth;
        this.imgGage.setLayoutParams(params);
        this.imgGage.invalidate();

        RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) this.imgGagePoint.getLayoutParams();
        pointParams.setMargins(gageWidth - (this.imgGagePoint.getWidth() / 2),
                pointParams.topMargin, pointParams.rightMargin, pointParams.bottomMargin);
        this.imgGagePoint.setLayoutParams(pointParams);
        this.imgGagePoint.invalidate();
    }

    /**
     * Read when each question loads and on every resume, so changes made on the settings screen
     * apply without restarting the test.
     */
    private void loadSettings() {
        this.mSoundOn = SharedPreferenceHelper.getTestSound(this);
        this.mVibrationOn = SharedPreferenceHelper.getTestVibration(this);
    }

    /**
     * Marks the question live and starts the countdown. Each tick lowers time by one and adds one
     * to elapsedTime; the tick that finds time already at 0 submits a timeout instead. Starting
     * from 3, ticks show 2, 1 and 0 and the fourth tick ends the question. A resumed question
     * restarts from the time it had left.
     */
    private void startTest() {
        this.isTesting = true;

        this.timeSchedulerTest.startScheduler(1000, 1000, new TimeScheduler.TimerScheduleListener() {
            @Override
            public void handleMessage(TimeScheduler timeScheduler) {
                if (time == 0) {
                    checkAnswer(TYPE_ANSWER_NULL);
                } else {
                    elapsedTime++;
                    time--;

                    txtTimer.setText("" + time);
                    txtTimer.invalidate();
                }
            }
        });
    }

    /**
     * Handles a tap on button 1 to 4, or a timeout as 0. A tap that only builds up a pair returns
     * early and leaves the question live. Scoring a timeout or a full pair ends the question,
     * stops the countdown and schedules nextTest one second later. Calls while isTesting is false
     * do nothing, so taps during that second are ignored.
     */
    private void checkAnswer(int answerNo) {
        if (this.isTesting) {
            // Timeout: the correct word and meaning are marked, and every other button is
            // deselected except one whose text matches the pending selection.
            if (answerNo == TYPE_ANSWER_NULL) {
                this.txtAnswer.setText(getResources().getString(R.string.test_incorrect));
                this.txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));
                playRawSound(INCORRECT_SOUND);
                vibrate();

                for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
                    Button btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));
                    btnAnswer.setAlpha(Define.ALPHA_50);

                    String buttonText = btnAnswer.getText().toString();

                    // Buttons are matched by text, so a decoy identical to the correct word or
                    // meaning is marked too.
                    if (buttonText.equals(this.wordParcelable.getWord()) || buttonText.equals(this.wordParcelable.getMeaning())) {
                        btnAnswer.setBackgroundResource(R.drawable.test_btn_incorrect);
                        btnAnswer.setTextColor(Color.BLACK);
                    } else {
                        if (this.beforeButton == null || !buttonText.equals(this.beforeButton.getText().toString())) {
                            btnAnswer.setSelected(false);
                        }
                    }
                }
            } else {
                Button selectedButton = (Button) findViewById(getResources().getIdentifier("btnAnswer" + answerNo, "id", getPackageName()));

                // First tap of a pair: select it and wait for the second.
                if (this.beforeButton == null) {
                    selectedButton.setSelected(true);
                    selectedButton.setTextColor(Color.BLACK);

                    this.beforeButton = selectedButton;

                    return;
                }

                // Tapping the selected button again, or any button with the same text, clears the
                // selection.
                if (this.beforeButton.getText().toString().equals(selectedButton.getText().toString())) {

                    selectedButton.setSelected(false);
                    selectedButton.setTextColor(getResources().getColor(R.color.default_color));

                    this.beforeButton = null;

                    return;
                }

                // Same column selected again: move the selection
                if (selectedButton.getTag().equals(this.beforeButton.getTag())) {
                    this.beforeButton.setSelected(false);
                    this.beforeButton.setTextColor(getResources().getColor(R.color.default_color));

                    selectedButton.setSelected(true);
                    selectedButton.setTextColor(Color.BLACK);

                    this.beforeButton = selectedButton;

                    return;
                }

                String selectedText = selectedButton.getText().toString();

                // Reached only with different tags, so this catches a text that occurs in both
                // lists, such as a decoy word equal to a meaning; the tap is ignored and the
                // selection stays.
                if ((this.answerWordList.contains(this.beforeButton.getText().toString()) && this.answerWordList.contains(selectedText))
                        || (this.answerMeaningList.contains(this.beforeButton.getText().toString()) && this.answerMeaningList.contains(selectedText))) {
                    return;
                }

                String word = this.wordParcelable.getWord();
                String meaning = this.wordParcelable.getMeaning();

                // Either order counts: with word "apple" and meaning "red fruit", tapping "red
                // fruit" then "apple" scores the same as the reverse.
                if ((word.equals(selectedText) && meaning.equals(this.beforeButton.getText().toString()))
                        || word.equals(this.beforeButton.getText().toString()) && meaning.equals(selectedText)) {
                    // On a correct pair all buttons dim and the second tap is selected; the first
                    // stays selected from its own tap.
                    for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
                        Button btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));
                        btnAnswer.setAlpha(Define.ALPHA_50);

                        if (i == answerNo - 1) {
                            btnAnswer.setSelected(true);
                            btnAnswer.setTextColor(Color.BLACK);
                        }
                    }

                    this.correctList.add(this.wordParcelable);

                    this.txtAnswer.setText(getResources().getString(R.string.test_correct));
                    this.txtAnswer.setTextColor(Color.BLACK);

                    playRawSound(CORRECT_SOUND);
                } else {
                    // Wrong pair: the correct word and meaning get the incorrect background and
                    // are deselected, and the second tap is selected unless it is one of them.
                    for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
                        Button btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));
                        btnAnswer.setAlpha(Define.ALPHA_50);

                        if (word.equals(btnAnswer.getText().toString()) || meaning.equals(btnAnswer.getText().toString())) {
                            btnAnswer.setSelected(false);
                            btnAnswer.setTextColor(Color.BLACK);

                            btnAnswer.setBackgroundResource(R.drawable.test_btn_incorrect);
                        } else {
                            if (i == answerNo - 1) {
                                btnAnswer.setSelected(true);
                                btnAnswer.setTextColor(Color.BLACK);
                            }
                        }
                    }

                    this.txtAnswer.setText(getResources().getString(R.string.test_incorrect));
                    this.txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));
                    playRawSound(INCORRECT_SOUND);
                    vibrate();
                }
            }

            // Reached only after a scored pair or a timeout; ending the question here blocks
            // further taps and stops the countdown.
            this.isTesting = false;

            this.timeSchedulerTest.stopScheduler();

            findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_50);
            findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_50);

            this.txtAnswer.setVisibility(View.VISIBLE);

            // After one second of showing the result text, nextTest loads the next question or the
            // final result.
            this.timeSchedulerEnd.startScheduler(1000, new TimeScheduler.TimerScheduleListener() {
                @Override
                public void handleMessage(TimeScheduler timeScheduler) {
                    nextTest();
                }
            });
        }
    }

    /**
     * Stops the delay timer so it acts once, then shows the result after the last index,
     * Define.TEST_MAX_COUNT - 1, or advances and loads the next question.
     */
    private void nextTest() {
        this.timeSchedulerEnd.stopScheduler();

        if (this.index == Define.TEST_MAX_COUNT - 1) {
            showResult();
        } else {
            this.index++;

            setData();
        }
    }

    /**
     * The countdown stops while a question is live, and timeSchedulerEnd during the one-second
     * pause after an answer.
     */
    private void pauseTest() {
        // onResume reads this flag to call resumeTest instead of loading a fresh question.
        this.isPause = true;

        if (this.isTesting) {
            this.timeSchedulerTest.stopScheduler();
        }
        // Stopping this also cancels a pending move to the next question; resumeTest then makes
        // that move at once.
        this.timeSchedulerEnd.stopScheduler();
    }

    /**
     * Reloads settings and continues: a live question restarts its countdown with the time left,
     * and an answered one moves on through nextTest.
     */
    private void resumeTest() {
        this.isPause = false;

        loadSettings();

        if (this.isTesting) {
            startTest();
        } else {
            nextTest();
        }
    }

    /**
     * Ends the run and stores progress. Stored test progress for the lecture is replaced only when
     * this score beats it: with 6 stored and 7 correct now, the old rows are deleted and the 7
     * correct words saved; with 6 correct now, nothing changes.
     */
    private void showResult() {
        // Set first so onPause, onResume and clicks stop acting while the dialog is open.
        this.isFinished = true;
        this.dbPool.checkContentsProgress(this.lectureID, Define.TYPE_TEST);

        if ((this.correctList.size() > this.dbPool.getProgressCountsByLectureID(this.lectureID, Define.TYPE_TEST))) {
            this.dbPool.deleteTestProgressByLectureID(this.lectureID);

            for (WordParcelable wordParcelable: this.correctList) {
                this.dbPool.checkProgress(this.lectureID, wordParcelable.getId(), Define.TYPE_TEST);
            }
        }

        TestResultDialog testResultDialog = new TestResultDialog(this);
        // The dialog cannot be cancelled, so leaving goes through its buttons or its own back key
        // handler.
        testResultDialog.setCancelable(false);
        testResultDialog.setCanceledOnTouchOutside(false);
        testResultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        testResultDialog.show();
    }

    /**
     * The dialog cannot be dismissed without a choice. Cancel restarts the countdown, or moves on
     * from an answered question, and done leaves with RESULT_CANCELED.
     */
    private void showAlert() {
        // Stops the countdown or the pending advance while the dialog is open.
        pauseTest();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.test_dialog_message));
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resumeTest();
                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.dialog_done_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Vibrates for 100 ms when vibration is enabled in the test settings.
     */
    private void vibrate() {
        if (this.mVibrationOn) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }
    }

    /**
     * Looks up a raw resource by name, such as "correct" or "incorrect", and plays it only when
     * sound is enabled.
     */
    private void playRawSound(String fileName) {
        if (mSoundOn) {
            this.rawSoundPlayer.play(this, getResources().getIdentifier(fileName, "raw", getPackageName()));
        }
    }

    /**
     * Result dialog built from the activity's final state: names, correct count, elapsed time and
     * a star rating, with buttons to restart or leave. Elapsed time is split by 60, so 125 seconds
     * shows as 2 minutes and 5 seconds.
     */
    private class TestResultDialog extends Dialog implements View.OnClickListener {

        public TestResultDialog(Context context) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.test_result_dialog);

            ((TextView) findViewById(R.id.txtContentsName)).setText(contentsName);
            ((TextView) findViewById(R.id.txtLectureName)).setText(lectureName);
            ((TextView) findViewById(R.id.txtProgress)).setText(
                    String.format(Define.FORMAT_PROGRESS_CONTENTS, correctList.size(), Define.TEST_MAX_COUNT));
            ((TextView) findViewById(R.id.txtTime)).setText(
                    String.format(Define.FORMAT_TEST_TIME, (elapsedTime / 60), (elapsedTime % 60)));

            // Score on a ten-star scale
            float starValue = ((correctList.size() / (float) Define.TEST_MAX_COUNT) * Define.TEST_MAX_STAR);

            // A star is lit when starValue reaches its number, so fractions round down: with 7 of
            // 20 correct and ten stars, starValue is 3.5 and stars 1 to 3 are lit.
            for (int i = 1; i <= Define.TEST_MAX_STAR; i++) {
                ImageView imgStar = (ImageView) findViewById(
                        getResources().getIdentifier("imgStar" + i, "id", getPackageName()));

                if (starValue >= i) {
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
                    // Restarts with a random test type from 1 to Define.TEST_TYPE_COUNT and a
                    // freshly drawn word list for the same lecture, then closes both the dialog
                    // and this activity.
                    Intent intent = new Intent(Test2Activity.this, TestIntroActivity.class);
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
                    // Back to the list: close the dialog and this activity.
                    dismiss();
                    finish();

                    break;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            // Back closes the dialog and the activity, as the list button does.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    finish();

                    break;
            }

            return false;
        }

    }

}
