/*
 * Runs a timed four-choice quiz over the word list passed in the launching Intent, one question
 * per word from index 0 up to Define.TEST_MAX_COUNT - 1. setData builds each question by putting
 * the right word at a random position among choices fetched from DBPool, and startTest counts it
 * down on a one-second scheduler. A tap or a timeout goes through checkAnswer, which marks the
 * buttons, records a correct word and waits one second on a second scheduler before nextTest. The
 * flags isTesting, isPause and isFinished are shared by the lifecycle callbacks, the quit dialog
 * and both schedulers to decide whether to continue a countdown, move on, or ignore input. After
 * the last question showResult stores the best score and opens the result dialog.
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

/**
 * 4지선다형 테스트
 */
public class Test4Activity extends Activity implements View.OnClickListener {

	private TextView txtAnswer;
	private TextView txtTimer;
	private TextView txtProgressCount;
	private ImageView imgGage;
	private ImageView imgGagePoint;

	private DBPool dbPool;
	private SoundPlayer rawSoundPlayer;
	private boolean mSoundOn;
	private boolean mVibrationOn;

	private String lectureName;
	private String contentsName;
	private int lectureID;
	/**
	 * The questions, read by index in setData; the list must hold at least Define.TEST_MAX_COUNT
	 * words.
	 */
	private ArrayList<WordParcelable> wordParcelableList;
	/**
	 * Words answered correctly, one entry per correct answer; its size is the score saved and
	 * shown at the end.
	 */
	private ArrayList<WordParcelable> correctList;
	private WordParcelable wordParcelable;
	/**
	 * Zero-based position (0 to 3) of the right choice; buttons are numbered from 1, so button n
	 * is right when n - 1 equals this.
	 */
	private int answerIndex;

	private int index;
	/**
	 * Seconds counted across all questions; it grows only on ticks that also lower time, so the
	 * tick that ends a question by timeout is not counted.
	 */
	private int elapsedTime;
	/**
	 * Seconds left for the current question, reset to Define.TEST_MAX_TIME in setData.
	 */
	private int time;
	/**
	 * True only while a question accepts answers; checkAnswer clears it first, so a second tap or
	 * a late tick after an answer does nothing.
	 */
	private boolean isTesting;
	/**
	 * Set by pauseTest and cleared by resumeTest; onResume uses it to choose between continuing
	 * the current question and building a new one.
	 */
	private boolean isPause;
	/**
	 * Once set by showResult, taps, the back key and the pause and resume handling are all
	 * ignored.
	 */
	private boolean isFinished;
	private TimeScheduler timeSchedulerTest;
	private TimeScheduler timeSchedulerEnd;

	private static final String CORRECT_SOUND = "correct";
	private static final String INCORRECT_SOUND = "incorrect";

	/**
	 * Also the number of buttons, looked up by the names btnAnswer1 to btnAnswer4.
	 */
	private static final int ANSWER_MAX_COUNT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test4);

		lectureID = getIntent().getIntExtra("lecture_id", 0);
		lectureName = getIntent().getStringExtra("lecture_name");
		contentsName = getIntent().getStringExtra("contents_name");
		wordParcelableList = getIntent().getParcelableArrayListExtra("word_list");
		index = 0;
		elapsedTime = 0;
		correctList = new ArrayList<>();

		dbPool = DBPool.getInstance(this);
		rawSoundPlayer = SoundPlayer.getSharedInstance();

		txtAnswer = (TextView) findViewById(R.id.txtAnswer);
		txtTimer = (TextView) findViewById(R.id.txtTimer);
		txtProgressCount = (TextView) findViewById(R.id.txtProgressCount);
		imgGage = (ImageView) findViewById(R.id.imgGage);
		imgGagePoint = (ImageView) findViewById(R.id.imgGagePoint);

		timeSchedulerTest = new TimeScheduler();
		timeSchedulerEnd = new TimeScheduler();

		Button btnAnswer1 = (Button) findViewById(R.id.btnAnswer1);
		btnAnswer1.setOnClickListener(this);
		AutofitHelper.create(btnAnswer1);
		Button btnAnswer2 = (Button) findViewById(R.id.btnAnswer2);
		btnAnswer2.setOnClickListener(this);
		AutofitHelper.create(btnAnswer2);
		Button btnAnswer3 = (Button) findViewById(R.id.btnAnswer3);
		btnAnswer3.setOnClickListener(this);
		AutofitHelper.create(btnAnswer3);
		Button btnAnswer4 = (Button) findViewById(R.id.btnAnswer4);
		btnAnswer4.setOnClickListener(this);
		AutofitHelper.create(btnAnswer4);

		((TextView) findViewById(R.id.txtTitle)).setText(lectureName);

		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgSetting).setOnClickListener(this);

		// The asset font is applied to the choices and title only when the contents have the
		// default biz code.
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
		// setProgressLayout reads measured widths, which are 0 before layout, so the gauge is
		// sized again once the window has focus.
		setProgressLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume builds question 0. After a pause, the countdown continues from the
		// remaining time instead of starting a new question, unless the question was answered.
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

		// Stopping both schedulers keeps a pending tick from calling checkAnswer or nextTest after
		// the screen is gone.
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

		// Back opens the quit dialog only while the test is unfinished; the method returns false
		// in every case.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!isFinished) {
				showAlert();
			}
			break;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		if (!isFinished) {
			switch (v.getId()) {
			case R.id.imgBack:
				showAlert();
				break;

			case R.id.imgSetting:
				startActivity(new Intent(this, SettingsTestActivity.class));
				break;

			case R.id.btnAnswer1:
				// Buttons report 1 to 4; checkAnswer reserves 0 for a timeout.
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
	 * 문제 설정
	 */
	private void setData() {
		WordParcelable choice;
		Button btnAnswer;

		wordParcelable = wordParcelableList.get(index);

		answerIndex = new Random().nextInt(ANSWER_MAX_COUNT);

		time = Define.TEST_MAX_TIME;
		isTesting = false;
		isFinished = false;

		loadSettings();

		// The choices from the database are the wrong options; inserting the word at answerIndex
		// shifts later ones, so with A, B, C and answerIndex 1 the buttons read A, word, B, C. At
		// least three must come back, since four are read.
		ArrayList<WordParcelable> problemList = dbPool.getTest4Problem(lectureID, wordParcelable.getId());
		problemList.add(answerIndex, wordParcelable);
		for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
			choice = problemList.get(i);
			btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));
			btnAnswer.setAlpha(Define.ALPHA_100);
			btnAnswer.setBackgroundResource(R.drawable.test_btn_selector);
			btnAnswer.setSelected(false);
			// Each button is reset to the normal look, undoing the marks checkAnswer left from the
			// previous question.
			btnAnswer.setTextColor(getResources().getColor(R.color.default_color));
			btnAnswer.setText(choice.getWord() + "\n" + choice.getMeaning());
		}

		txtAnswer.setVisibility(View.INVISIBLE);
		txtTimer.setText(time + "");
		txtProgressCount.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, index + 1, Define.TEST_MAX_COUNT));

		findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_100);
		findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_100);

		setProgressLayout();

		startTest();
	}

	/**
	 * 진행상태 레이아웃 설정
	 */
	private void setProgressLayout() {
		int parentWidth = ((RelativeLayout) imgGage.getParent()).getWidth();
		// The gauge grows by one step per question; with a parent 600 px wide and 10 questions,
		// question index 2 gets 600 / 10 * 3 = 180 px.
		int width = (int) (((float) parentWidth / Define.TEST_MAX_COUNT) * (index + 1));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgGage.getLayoutParams();
		layoutParams.width = width;
		imgGage.setLayoutParams(layoutParams);
		imgGage.invalidate();

		layoutParams = (RelativeLayout.LayoutParams) imgGagePoint.getLayoutParams();
		// The left margin puts the center of the point image on the end of the gauge.
		layoutParams.setMargins(width - (imgGagePoint.getWidth() / 2), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
		imgGagePoint.setLayoutParams(layoutParams);
		imgGagePoint.invalidate();
	}

	/**
	 * 셋팅 적용
	 */
	private void loadSettings() {
		mSoundOn = SharedPreferenceHelper.getTestSound(this);
		mVibrationOn = SharedPreferenceHelper.getTestVibration(this);
	}

	/**
	 * 시간 체크해서 표시
	 */
	private void startTest() {
		isTesting = true;
		// On each tick, a question already at 0 seconds times out as answer 0; otherwise one
		// second is taken off and shown. With N seconds this gives N countdown ticks and then one
		// timeout tick.
		timeSchedulerTest.startScheduler(1000, 1000, new TimeScheduler.TimerScheduleListener() {
			@Override
			public void handleMessage(TimeScheduler scheduler) {
				if (time == 0) {
					checkAnswer(0);
				} else {
					elapsedTime++;
					time--;
					txtTimer.setText(time + "");
					txtTimer.invalidate();
				}
			}
		});
	}

	/**
	 * 정답 여부를 판단하고 처리한다
	 * 0 : 타임오버
	 */
	private void checkAnswer(int answerNo) {
		if (isTesting) {
			isTesting = false;
			timeSchedulerTest.stopScheduler();

			findViewById(R.id.layoutNavigation).setAlpha(Define.ALPHA_50);
			findViewById(R.id.layoutProgress).setAlpha(Define.ALPHA_50);

			Button btnAnswer;
			// On a timeout no button is selected; only the right choice gets the
			// test_btn_incorrect background so the answer is shown.
			if (answerNo == 0) {
				txtAnswer.setText(getResources().getString(R.string.test_incorrect));
				txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));
				playRawSound(INCORRECT_SOUND);
				vibrate();
				for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
					btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));
					btnAnswer.setAlpha(Define.ALPHA_50);
					if (i == answerIndex) {
						btnAnswer.setBackgroundResource(R.drawable.test_btn_incorrect);
						btnAnswer.setTextColor(Color.BLACK);
					} else {
						btnAnswer.setSelected(false);
					}
				}
			} else {
				for (int i = 0; i < ANSWER_MAX_COUNT; i++) {
					btnAnswer = (Button) findViewById(getResources().getIdentifier("btnAnswer" + (i + 1), "id", getPackageName()));
					btnAnswer.setAlpha(Define.ALPHA_50);
					// The tapped button is selected; if it is at answerIndex the word is added to
					// correctList, otherwise the wrong-answer sound and vibration play.
					if ((i + 1) == answerNo) {
						btnAnswer.setSelected(true);
						if (i == answerIndex) {
							btnAnswer.setTextColor(Color.BLACK);
							correctList.add(wordParcelable);
							txtAnswer.setText(getResources().getString(R.string.test_correct));
							txtAnswer.setTextColor(Color.BLACK);
							playRawSound(CORRECT_SOUND);
						} else {
							btnAnswer.setTextColor(Color.BLACK);
							txtAnswer.setText(getResources().getString(R.string.test_incorrect));
							txtAnswer.setTextColor(getResources().getColor(R.color.engdangi_color));
							playRawSound(INCORRECT_SOUND);
							vibrate();
						}
					} else {
						// Among buttons not tapped, the right choice gets the test_btn_incorrect
						// background so it stays visible after a wrong tap.
						if (i == answerIndex) {
							btnAnswer.setBackgroundResource(R.drawable.test_btn_incorrect);
							btnAnswer.setTextColor(Color.BLACK);
						} else {
							btnAnswer.setSelected(false);
						}
					}
				}
			}
			txtAnswer.setVisibility(View.VISIBLE);

			// The next question follows after one second; pauseTest stops this wait, and
			// resumeTest then calls nextTest directly.
			timeSchedulerEnd.startScheduler(1000, new TimeScheduler.TimerScheduleListener() {
				@Override
				public void handleMessage(TimeScheduler scheduler) {
					nextTest();
				}
			});
		}
	}

	/**
	 * 다음 테스트를 시작한다
	 */
	private void nextTest() {
		timeSchedulerEnd.stopScheduler();

		// After the last question (index TEST_MAX_COUNT - 1) the results are shown instead of a
		// further question.
		if (index == (Define.TEST_MAX_COUNT - 1)) {
			showResult();
		} else {
			index++;
			setData();
		}
	}

	/**
	 * isTesting is left as it was, so resumeTest can tell an open countdown from an answered
	 * question waiting to move on.
	 */
	private void pauseTest() {
		isPause = true;
		if (isTesting) {
			timeSchedulerTest.stopScheduler();
		}
		timeSchedulerEnd.stopScheduler();
	}

	private void resumeTest() {
		isPause = false;
		// Settings are read again because the settings screen can be opened during the test.
		loadSettings();
		// A running question continues from its remaining time; an answered one goes straight to
		// the next question.
		if (isTesting) {
			startTest();
		} else {
			nextTest();
		}
	}

	private void showResult() {
		isFinished = true;

		dbPool.checkContentsProgress(lectureID, Define.TYPE_TEST);
		// The stored test progress is replaced only by a strictly better score: with 6 saved and 7
		// now correct, the old rows are deleted and 7 are written; with 6 or fewer nothing
		// changes.
		if (correctList.size() > dbPool.getProgressCountsByLectureID(lectureID, Define.TYPE_TEST)) {
			dbPool.deleteTestProgressByLectureID(lectureID);
			for (WordParcelable wordParcelable : correctList) {
				dbPool.checkProgress(lectureID, wordParcelable.getId(), Define.TYPE_TEST);
			}
		}

		TestResultDialog testResultDialog = new TestResultDialog(this);
		// The result dialog can be left only through its buttons or the back key, each of which
		// also finishes this screen.
		testResultDialog.setCancelable(false);
		testResultDialog.setCanceledOnTouchOutside(false);
		testResultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		testResultDialog.show();
	}

	private void showAlert() {
		// The countdown, or the wait after an answer, is held while the dialog is open. Cancel
		// resumes it, and Done leaves with RESULT_CANCELED.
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
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		builder.create().show();
	}

	/**
	 * 결과 다이얼로그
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

			// A star is lit when TEST_MAX_STAR times the correct fraction reaches its number; with
			// 3 stars and 7 of 10 right, 3 * 0.7 = 2.1 lights two stars.
			float progress = (float) correctList.size() / Define.TEST_MAX_COUNT;
			ImageView imgStar;
			for (int i = 0; i < Define.TEST_MAX_STAR; i++) {
				imgStar = (ImageView) findViewById(getResources().getIdentifier("imgStar" + (i + 1), "id", getPackageName()));
				if ((Define.TEST_MAX_STAR * progress) >= i + 1) {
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
				Intent intent = new Intent(Test4Activity.this, TestIntroActivity.class);
				// A restart picks a random test type from 1 to TEST_TYPE_COUNT and a fresh word
				// list, then closes both the dialog and this screen.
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
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
			// Back closes the dialog and this screen together, as the list button does.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				finish();
				break;
			}

			return false;
		}
	}

	/**
	 * 진동
	 */
	private void vibrate() {
		// Vibrates for 100 ms only when the test vibration setting is on.
		if (mVibrationOn) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
		}
	}

	/**
	 * 효과음
	 */
	private void playRawSound(String sound) {
		if (mSoundOn) {
			// The sound is found by name among the raw resources, and plays only when the test
			// sound setting is on.
			rawSoundPlayer.play(this, getResources().getIdentifier(sound, "raw", getPackageName()));
		}
	}
}
