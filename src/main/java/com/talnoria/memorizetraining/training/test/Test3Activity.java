/*
 * Runs a timed true-or-false vocabulary quiz over the word list passed in the intent. Each item
 * shows a word with either its own meaning or a wrong one from the database, and the player taps O
 * if the pair matches or X if not. setData loads an item and startTest runs a one-second
 * countdown. A tap, or the countdown reaching zero, goes to checkAnswer, which scores and shows
 * feedback; a one-shot scheduler then calls nextTest, which loads the next index or, after the
 * last of TEST_MAX_COUNT items, calls showResult. The flags isTesting, isPause and isFinished are
 * shared by these steps and by the lifecycle callbacks, which stop both schedulers on pause and
 * restart the right one on resume.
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
import android.widget.ImageButton;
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

public class Test3Activity extends Activity implements View.OnClickListener {
    /**
     * Raw resource names that playRawSound resolves at run time through getIdentifier.
     */
    private static final String CORRECT_SOUND = "correct";
    private static final String INCORRECT_SOUND = "incorrect";

    private int lectureID;
    private String lectureName;
    private String contentsName;
    private ArrayList<WordParcelable> wordParcelableList;
    /**
     * Words answered right in this run; its size is the score shown and the count compared with
     * saved progress.
     */
    private ArrayList<WordParcelable> correctList;
    /**
     * Item now on screen, whose meaning checkAnswer compares with the shown text.
     */
    private WordParcelable wordParcelable;
    private DBPool dbPool;
    private SoundPlayer rawSoundPlayer;

    private TextView txtWord;
    private TextView txtMeaning;

    private TextView txtAnswer;
    private TextView txtTimer;
    private TextView txtProgressCount;
    private ImageView imgGage;
    private ImageView imgGagePoint;
    private ImageButton imgO;
    private ImageButton imgX;

    private TimeScheduler timeSchedulerTest;
    private TimeScheduler timeSchedulerEnd;

    /**
     * Position of the current item, from 0 up to TEST_MAX_COUNT - 1, so the list needs at least
     * that many entries.
     */
    private int index;
    /**
     * Seconds summed across all items of the run; it only grows on ticks that still had time left,
     * so the zero tick that ends an item adds nothing.
     */
    private int elapsedTime;
    /**
     * Seconds left on the current item; setData resets it to TEST_MAX_TIME and a pause keeps it.
     */
    private int time;
    /**
     * True only while an item waits for an answer; checkAnswer clears it so a second tap or a late
     * tick is ignored during feedback.
     */
    private boolean isTesting;
    /**
     * Set by showResult; after that the buttons, the back key and the lifecycle callbacks no
     * longer drive the quiz.
     */
    private boolean isFinished;
    /**
     * Tells onResume to continue the current item instead of loading it afresh.
     */
    private boolean isPause;
    private boolean mSoundOn;
    private boolean mVibrationOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test3);

        // contents_name from the intent is only shown in the result dialog.
        lectureID = getIntent().getIntExtra("lecture_id", 0);
        lectureName = getIntent().getStringExtra("lecture_name");
        contentsName = getIntent().getStringExtra("contents_name");
        wordParcelableList = getIntent().getParcelableArrayListExtra("word_list");
        index = 0;
        elapsedTime = 0;
        correctList = new ArrayList<>();
        dbPool = DBPool.getInstance(this);
        rawSoundPlayer = SoundPlayer.getSharedInstance();

        txtWord = (TextView) findViewById(R.id.txtWord);
        AutofitHelper.create(txtWord);
        txtMeaning = (TextView) findViewById(R.id.txtMeaning);

        txtAnswer = (TextView) findViewById(R.id.txtAnswer);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtProgressCount = (TextView) findViewById(R.id.txtProgressCount);
        imgGage = (ImageView) findViewById(R.id.imgGage);
        imgGagePoint = (ImageView) findViewById(R.id.imgGagePoint);

        timeSchedulerTest = new TimeScheduler();
        timeSchedulerEnd = new TimeScheduler();

        imgO = (ImageButton) findViewById(R.id.imgO);
        imgO.setOnClickListener(this);
        imgX = (ImageButton) findViewById(R.id.imgX);
        imgX.setOnClickListener(this);

        ((TextView) findViewById(R.id.txtTitle)).setText(lectureName);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgSetting).setOnClickListener(this);

        // Only the default business code gets the bundled asset font, applied to the word and the
        // title.
        if (dbPool.getContents().getBizCode().equals(Define.BIZ_CODE_DEFAULT)) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), Define.FONT_NAME);
            txtWord.setTypeface(typeface);
            ((TextView) findViewById(R.id.txtTitle)).setTypeface(typeface);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View widths are zero until layout, so the gauge is sized again once the window has focus
        // and the parent width is known.
        setProgressLayout();
    }

    /**
     * The first resume loads item 0. A later resume after a pause restarts the timer from the
     * seconds already left in "time", or moves on from an answered item.
     */
    @Override
    protected void onResume() {
        super.onResume();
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
        if (!isFinished) pauseTest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
            case KeyEvent.KEYCODE_BACK:
                // Back is handled here: while the quiz runs it asks for confirmation, and the
                // method returns false for every key.
                if (!isFinished) showAlert();
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Once the result is showing, every button is ignored. O sends 1 and X sends 2 to
        // checkAnswer; 0 is kept for a timeout.
        if (!isFinished) {
            switch (v.getId()) {
                case R.id.imgBack:
                    showAlert();
                    break;

                case R.id.imgSetting:
                    startActivity(new Intent(this, SettingsTestActivity.class));
                    break;

                case R.id.imgO:
                    checkAnswer(1);
                    break;

                case R.id.imgX:
                    checkAnswer(2);
                    break;
            }
        }
    }

    private void setData() {
        wordParcelable = wordParcelableList.get(index);
        ArrayList<String> meaningList = new ArrayList<>();
        // The wrong meaning is the first entry that getTest1Answer returns for this word.
        // Shuffling the pair and showing entry 0 makes the shown meaning the right one or the
        // wrong one with even odds.
        String wrongMeaning = dbPool.getTest1Answer(lectureID, wordParcelable.getId(), 1).get(0);
        meaningList.add(wordParcelable.getMeaning());
        meaningList.add(wrongMeaning);
        Collections.shuffle(meaningList);

        // Each item starts a fresh countdown but takes no answer until startTest sets isTesting.
        time = Define.TEST_MAX_TIME;
        isTesting = false;
        isFinished = false;

        loadSettings();
        // Undo the dimming, selection and orange backgrounds that checkAnswer left on the previous
        // item.
        imgO.setAlpha(Define.ALPHA_100);
        imgO.setSelected(false);
        imgO.setBackgroundResource(R.drawable.test_o_selector);
        imgX.setAlpha(Define.ALPHA_100);
        imgX.setSelected(false);
        imgX.setBackgroundResource(R.drawable.test_x_selector);
        txtWord.setAlpha(Define.ALPHA_100);
        txtWord.setText(wordParcelable.getWord());
        txtMeaning.setAlpha(Define.ALPHA_100);
        txtMeaning.setText(meaningList.get(0));
        txtAnswer.setVisibility(View.INVISIBLE);
        txtTimer.setText(time + "");
        // The label shows a 1-based position, so index 4 reads as 5 of TEST_MAX_COUNT.
        txtProgressCount.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, index + 1, Define.TEST_MAX_COUNT));
        findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_100);
        findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_100);
        setProgressLayout();

        startTest();
    }

    /**
     * Grows the gauge in step with the items reached and centres the point marker on its right
     * end. With a parent 600 px wide, TEST_MAX_COUNT of 20 and index 4, the width is 600 / 20 * 5
     * = 150, and a 20 px marker gets a left margin of 140.
     */
    private void setProgressLayout() {
        RelativeLayout parentView = (RelativeLayout) imgGage.getParent();
        int parentWidth = parentView.getWidth();
        int width = (int) ((parentWidth / (float) Define.TEST_MAX_COUNT) * (index + 1));

        RelativeLayout.LayoutParams gageParams = (RelativeLayout.LayoutParams) imgGage.getLayoutParams();
        gageParams.width = width;
        imgGage.setLayoutParams(gageParams);
        imgGage.invalidate();

        RelativeLayout.LayoutParams gagePointParams = (RelativeLayout.LayoutParams) imgGagePoint.getLayoutParams();
        gagePointParams.setMargins(width - (imgGagePoint.getWidth() / 2), gagePointParams.topMargin, gagePointParams.rightMargin, gagePointParams.bottomMargin);
        imgGagePoint.setLayoutParams(gagePointParams);
        imgGagePoint.invalidate();
    }

    private void loadSettings() {
        // Read for every item and again on resume, so changes made in the settings screen take
        // effect at once.
        mSoundOn = SharedPreferenceHelper.getTestSound(this);
        mVibrationOn = SharedPreferenceHelper.getTestVibration(this);
    }

    private void startTest() {
        isTesting = true;
        // Fires each second. While time is above 0 it counts down and adds to elapsedTime; the
        // tick that finds time at 0 submits answer 0 as a timeout. With TEST_MAX_TIME of 10, ten
        // ticks bring it to 0 and the eleventh times out.
        timeSchedulerTest.startScheduler(1000, 1000, new TimeScheduler.TimerScheduleListener() {
            @Override
            public void handleMessage(TimeScheduler scheduler) {
                if (time == 0) {
                    checkAnswer(0);
                } else {
                    elapsedTime += 1;
                    --time;
                    txtTimer.setText(time + "");
                    txtTimer.invalidate();
                }
            }
        });
    }

    /**
     * Scores the answer against whether the shown meaning is the word's own. Answer 1 (O) is right
     * when it is, and 2 (X) is right when it is not. Answer 0 (timeout) always counts as wrong and
     * marks in orange the button that would have been right. Only right answers go into
     * correctList.
     */
    private void checkAnswer(int answerNo) {
        if (isTesting) {
            isTesting = false;
            // The countdown stops before feedback so no tick can submit a second answer.
            timeSchedulerTest.stopScheduler();

            // Correctness is decided by text, comparing the stored meaning with what the TextView
            // shows.
            boolean isCorrect = wordParcelable.getMeaning().equals(txtMeaning.getText().toString());

            txtWord.setAlpha(Define.ALPHA_50);
            txtMeaning.setAlpha(Define.ALPHA_50);
            findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_50);
            findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_50);

            if (answerNo == 0) {
                if (isCorrect) {
                    imgO.setBackgroundResource(R.drawable.o_orange);
                    imgX.setAlpha(Define.ALPHA_50);
                } else {
                    imgO.setAlpha(Define.ALPHA_50);
                    imgX.setBackgroundResource(R.drawable.x_orange);
                }

                txtAnswer.setText(getResources().getString(R.string.test_incorrect));
                txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));
                playRawSound(INCORRECT_SOUND);
                vibrate();
            } else if (answerNo == 1) {
                imgO.setSelected(true);
                if (isCorrect) {
                    correctList.add(wordParcelable);
                    imgX.setAlpha(Define.ALPHA_50);
                    txtAnswer.setText(getResources().getString(R.string.test_correct));
                    txtAnswer.setTextColor(getResources().getColor(R.color.default_color));
                    playRawSound(CORRECT_SOUND);
                } else {
                    imgO.setAlpha(Define.ALPHA_50);
                    imgX.setBackgroundResource(R.drawable.x_orange);
                    txtAnswer.setText(getResources().getString(R.string.test_incorrect));
                    txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));
                    playRawSound(INCORRECT_SOUND);
                    vibrate();
                }
            } else {
                imgX.setSelected(true);
                if (isCorrect) {
                    imgO.setBackgroundResource(R.drawable.o_orange);
                    imgX.setAlpha(Define.ALPHA_50);
                    txtAnswer.setText(getResources().getString(R.string.test_incorrect));
                    txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));
                    playRawSound(INCORRECT_SOUND);
                    vibrate();
                } else {
                    correctList.add(wordParcelable);
                    imgO.setAlpha(Define.ALPHA_50);
                    txtAnswer.setText(getResources().getString(R.string.test_correct));
                    txtAnswer.setTextColor(getResources().getColor(R.color.default_color));
                    playRawSound(CORRECT_SOUND);
                }
            }

            txtAnswer.setVisibility(View.VISIBLE);

            // Feedback stays up for one second; nextTest stops this scheduler first, so it
            // advances only once.
            timeSchedulerEnd.startScheduler(1000, new TimeScheduler.TimerScheduleListener() {
                @Override
                public void handleMessage(TimeScheduler scheduler) {
                    nextTest();
                }
            });
        }
    }

    private void nextTest() {
        timeSchedulerEnd.stopScheduler();

        // After the last item the result is shown instead of loading another index.
        if (index == Define.TEST_MAX_COUNT - 1) {
            showResult();
        } else {
            ++index;
            setData();
        }
    }

    /**
     * The countdown is stopped, and so is the feedback delay, so a pause during feedback moves to
     * the next item only on resume.
     */
    private void pauseTest() {
        isPause = true;
        if (isTesting)
            timeSchedulerTest.stopScheduler();
        timeSchedulerEnd.stopScheduler();
    }

    /**
     * Settings are reloaded first because the pause may come from opening the settings screen.
     */
    private void resumeTest() {
        isPause = false;
        loadSettings();
        if (isTesting)
            startTest();
        else
            nextTest();
    }

    private void showResult() {
        // Set first so that onPause, onResume and the buttons stop driving the quiz while the
        // dialog is up.
        isFinished = true;
        dbPool.checkContentsProgress(lectureID, Define.TYPE_TEST);
        // Saved test progress is replaced only when this run has more right answers than the
        // stored count, so a weaker run leaves the best one in place.
        if (correctList.size() > dbPool.getProgressCountsByLectureID(lectureID, Define.TYPE_TEST)) {
            dbPool.deleteTestProgressByLectureID(lectureID);
            for (WordParcelable correct : correctList)
                dbPool.checkProgress(lectureID, correct.getId(), Define.TYPE_TEST);
        }

        TestResultDialog testResultDialog = new TestResultDialog(this);
        // Touches outside cannot close the dialog; its own buttons and its back key handler close
        // both the dialog and the activity.
        testResultDialog.setCancelable(false);
        testResultDialog.setCanceledOnTouchOutside(false);
        testResultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        testResultDialog.show();
    }

    /**
     * Pauses before asking. Cancel resumes the countdown from where it stopped, or moves on from an
     * answered item, and done leaves with RESULT_CANCELED.
     */
    private void showAlert() {
        pauseTest();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                // Done ends the activity without saving any progress.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A short 100 ms buzz for wrong answers and timeouts, only when the setting read by
     * loadSettings is on.
     */
    private void vibrate() {
        if (mVibrationOn) {
            final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }
    }

    /**
     * Looks up the raw resource with the given name at run time, and plays nothing when sound is
     * off.
     */
    private void playRawSound(String sound) {
        if (mSoundOn)
            rawSoundPlayer.play(this, getResources().getIdentifier(sound, "raw", getPackageName()));
    }

    /**
     * Reads the activity's counts, names and elapsed time in its constructor, so it must be built
     * only after the run ends.
     */
    private class TestResultDialog extends Dialog implements View.OnClickListener {
        public TestResultDialog(Context context) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.test_result_dialog);

            ((TextView) findViewById(R.id.txtContentsName)).setText(contentsName);
            ((TextView) findViewById(R.id.txtLectureName)).setText(lectureName);
            ((TextView) findViewById(R.id.txtProgress)).setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, correctList.size(), Define.TEST_MAX_COUNT));
            ((TextView) findViewById(R.id.txtTime)).setText(String.format(Define.FORMAT_TEST_TIME, elapsedTime / 60, (elapsedTime % 60)));

            // Star i is selected when score times TEST_MAX_STAR reaches i. With 14 of 20 right and
            // 5 stars, 0.7 * 5 = 3.5 selects stars 1 to 3.
            float score = correctList.size() / (float) Define.TEST_MAX_COUNT;
            ImageView imgStar;
            for (int i = 1; i <= Define.TEST_MAX_STAR; i++) {
                // Star views are found by id names built at run time, imgStar1 up to imgStar plus
                // TEST_MAX_STAR.
                imgStar = (ImageView) findViewById(getResources().getIdentifier("imgStar" + i, "id", getPackageName()));
                if (score * Define.TEST_MAX_STAR >= i) imgStar.setSelected(true);
                else imgStar.setSelected(false);
            }

            findViewById(R.id.imgRestart).setOnClickListener(this);
            findViewById(R.id.imgList).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgRestart:
                    Intent intent = new Intent(Test3Activity.this, TestIntroActivity.class);
                    // Restart opens the intro screen with a random test type from 1 to
                    // TEST_TYPE_COUNT and a fresh problem list for the same lecture, then closes
                    // this run.
                    intent.putExtra("test_type", new Random().nextInt(Define.TEST_TYPE_COUNT) + 1);
                    intent.putExtra("lecture_id", lectureID);
                    intent.putExtra("lecture_name", lectureName);
                    intent.putExtra("contents_name", dbPool.getContents().getContentsName());
                    intent.putParcelableArrayListExtra("word_list", dbPool.getTestProblem(lectureID));
                    startActivity(intent);
                    dismiss();
                    Test3Activity.this.finish();
                    break;

                case R.id.imgList:
                    dismiss();
                    Test3Activity.this.finish();
                    break;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            // Back on the result dialog leaves the quiz the same way the list button does.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    Test3Activity.this.finish();
                    break;
            }

            return false;
        }
    }
}
