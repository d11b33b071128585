/*
 * Runs a flashcard practice session over a word list, either taken from the intent or loaded for
 * the lecture. It shows one card at a time, plays its word and meaning audio, lets the learner
 * swipe between cards, flip to an explanation side and mark words as unknown. setData is the hub:
 * it rereads the practice settings, fills the card at index, records progress and calls playWord.
 * The two sound players' completion listeners then play the meaning, repeat the word, or wait
 * mDelay and call moveToNext while auto play is on. Card rotations end in onAnimationEnd, which
 * calls setData again. Passing the last card sets isFinish and opens a result dialog that sets the
 * activity result. The selected state of btnAutoPlay serves as the auto-play switch that every
 * path checks.
 */
package com.talnoria.memorizetraining.training.practice;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.WordParcelable;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.helper.OnSwipeTouchListener;
import com.talnoria.memorizetraining.helper.Rotate3dAnimation;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.helper.TimeScheduler;
import com.talnoria.memorizetraining.helper.sound.SoundPlayer;
import com.talnoria.memorizetraining.settings.SettingsPracticeActivity;
import com.talnoria.memorizetraining.training.TrainingActivity;

import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;


public class PracticeActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Raw resource names that playEffectSound resolves by name with getIdentifier.
     */
    private static final String SOUND_BOOKMARK = "reminder";
    private static final String SOUND_PAGE = "page";
    /**
     * Length in milliseconds of animationMoveDown, the downward slide of the imgHide band.
     */
    private static final int HIDE_DURATION = 300;
    /**
     * Alpha applied to the auto-play button and its label: ALPHA_OFF while auto play is stopped,
     * ALPHA_ON while it runs.
     */
    private static final float ALPHA_OFF = 0.3f;
    private static final float ALPHA_ON = 1.0f;

    /**
     * Values of currentViewStatus; FRONT_VIEW shows layoutCardFrontSide and BACK_VIEW shows
     * layoutCardRearSide.
     */
    public static final int FRONT_VIEW = 1;
    public static final int BACK_VIEW = 2;

    private TextView txtTitle, txtAuto, txtWord, txtMeaning, txtProgressCount, txtBackWord;
    private ImageButton btnAutoPlay;
    private ImageView imgUnKnown, imgReturn, imgMore, imgSound, imgCardSide, imgGage, imgGagePoint, imgSoundBack;
    private ImageView imgHide;
    private LinearLayout layoutCard;
    private RelativeLayout layoutCardFrontSide, layoutCardRearSide, layoutGageBack;

    private Animation animationLeft, animationRight, animationMoveDown;
    private Rotate3dAnimation rotation;
    private Rotate3dAnimation rotationHide;
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    private AnimatorSet mSetRightOutHide;
    private AnimatorSet mSetLeftInHide;
    private AnimatorSet mSetLeftOut;
    private AnimatorSet mSetRightIn;
    private AnimatorSet mSetLeftOutHide;
    private AnimatorSet mSetRightInHide;

    private DBPool dbPool;
    /**
     * isMoving is true while a view Animation runs, and swipes are ignored meanwhile; isFinish is
     * set once the result dialog opens; isSample makes sounds come from bundled raw resources.
     */
    private boolean isFinish, isMoving, isSample;
    private int lectureID;
    private String lectureName, contentsName, contentsFilePath, course_mp3_yn;
    /**
     * Position of the current card in wordList; moveToNext lets it reach totalCount only to
     * trigger the finish dialog.
     */
    private int index;
    private int totalCount;
    /**
     * Card currently displayed, set by setData and read by the sound and unknown-marking methods.
     */
    private WordParcelable word;
    private ArrayList<WordParcelable> wordList;
    private SoundPlayer wordSoundPlayer, meaningSoundPlayer;
    private SoundPlayer rawSoundPlayer;
    /**
     * Single timer for the pause after a card's last sound; stopSoundPlayer cancels it so a
     * pending advance cannot fire.
     */
    private final TimeScheduler delayScheduler = new TimeScheduler();

    private int currentViewStatus;
    private boolean mVoiceSoundOn;
    /**
     * mRepeat is how many times the word plays per card, and currentRepeatCount counts plays so
     * far, incremented in playWord.
     */
    private int mRepeat, currentRepeatCount;
    private boolean mSoundOn;
    private boolean mEffectOn;
    /**
     * mAuto decides whether the meaning follows each word play; mDelay is the pause in
     * milliseconds before auto play advances.
     */
    private int mAuto;
    private int mDelay;
    private int mFont;
    /**
     * Distance between the finger's raw Y and the band's topMargin at touch down, so dragging
     * keeps the band under the finger.
     */
    private int yDelta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);

        lectureID = getIntent().getIntExtra("lecture_id", 0);
        lectureName = getIntent().getStringExtra("lecture_name");
        contentsName = getIntent().getStringExtra("contents_name");
        course_mp3_yn = getIntent().getStringExtra("course_mp3_yn");
        // Starting position in the list, so a session can open partway through.
        index = getIntent().getIntExtra("index", 0);
        // When a list is passed, only those words are practised; otherwise every word of the
        // lecture is loaded below.
        wordList = getIntent().getParcelableArrayListExtra("unknown_word_list");

        dbPool = DBPool.getInstance(this);
        isSample = dbPool.getContents().getIsSample() == 1;
        // Builds appPath/userID/purchaseID/ and then appends contentsID with no trailing slash;
        // for example A, u, p and c give "A/u/p/c", and playWord adds "/" plus the sound file
        // name.
        contentsFilePath = String.format("%s/%s/%s/", dbPool.getAppPath(), SharedPreferenceHelper.getUserID(this),
                dbPool.getContents().getPurchaseID()) + dbPool.getContents().getContentsID();

        if (wordList == null) {
            wordList = dbPool.getAllWord(lectureID, false);
        }

        totalCount = wordList.size();
        isFinish = false;
        currentRepeatCount = 0;
        currentViewStatus = FRONT_VIEW;

        // After a word play: in TYPE_AUTO_BOTH mode the meaning always follows and its listener
        // decides what comes next. Otherwise the word repeats until the count reaches mRepeat;
        // with mRepeat 2, setData plays (count 1), 1 < 2 plays again (count 2), then 2 < 2 fails
        // and the wait starts.
        wordSoundPlayer = new SoundPlayer(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mAuto == Define.TYPE_AUTO_BOTH) {
                    playMeaning();
                } else {
                    if (currentRepeatCount < mRepeat) {
                        playWord();
                    } else {
                        // Only in auto play is the band pulled back to the top before the pause.
                        if (btnAutoPlay.isSelected()) {
                            resetHide();
                        }
                        // After mDelay ms, advance if auto play is still on. Otherwise the count
                        // goes back to 0, so a manual replay starts a fresh repeat cycle.
                        delayScheduler.startScheduler(mDelay, new TimeScheduler.TimerScheduleListener() {
                            @Override
                            public void handleMessage(TimeScheduler scheduler) {
                                if (btnAutoPlay.isSelected()) {
                                    moveToNext();
                                } else {
                                    currentRepeatCount = 0;
                                }
                            }
                        });
                    }
                }
            }
        }, null);
        // Same repeat-or-wait rule after a meaning play, so in TYPE_AUTO_BOTH mode with mRepeat 2
        // the order is word, meaning, word, meaning, pause.
        meaningSoundPlayer = new SoundPlayer(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (currentRepeatCount < mRepeat) {
                    playWord();
                } else {
                    if (btnAutoPlay.isSelected()) {
                        resetHide();
                    }
                    delayScheduler.startScheduler(mDelay, new TimeScheduler.TimerScheduleListener() {
                        @Override
                        public void handleMessage(TimeScheduler scheduler) {
                            if (btnAutoPlay.isSelected()) {
                                moveToNext();
                            } else {
                                currentRepeatCount = 0;
                            }
                        }
                    });
                }
            }
        }, null);
        // Shared player for page and bookmark effect sounds.
        rawSoundPlayer = SoundPlayer.getSharedInstance();

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtWord = (TextView) findViewById(R.id.txtWord);
        txtMeaning = (TextView) findViewById(R.id.txtMeaning);
        txtAuto = (TextView) findViewById(R.id.txtAuto);
        txtProgressCount = (TextView) findViewById(R.id.txtProgressCount);
        txtBackWord = (TextView) findViewById(R.id.txtBackWord);

        // The asset font is applied to the title and word only for the default business code.
        if (dbPool.getContents().getBizCode().equals(Define.BIZ_CODE_DEFAULT)) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), Define.FONT_NAME);
            txtTitle.setTypeface(typeface);
            txtWord.setTypeface(typeface);
        }

        // The animator sets must exist before flipCard can run from a click.
        loadAnimations();

        btnAutoPlay = (ImageButton) findViewById(R.id.btnAutoPlay);
        btnAutoPlay.setOnClickListener(this);

        imgMore = (ImageView) findViewById(R.id.imgMore);
        imgMore.setOnClickListener(this);

        imgReturn = (ImageView) findViewById(R.id.imgReturn);
        imgReturn.setOnClickListener(this);

        imgCardSide = (ImageView) findViewById(R.id.imgCardSide);

        imgHide = (ImageView) findViewById(R.id.imgHide);
        // The band can be dragged down only; its bottom must stay within the upper half of its
        // parent, and it snaps back to the top on release. Returning super.onTouch keeps swipe
        // detection working on the band.
        imgHide.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // The offset is taken against the current margin so a band that is already
                        // lowered does not jump at touch down.
                        yDelta = Y - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        lParams.topMargin = 0;
                        v.setLayoutParams(lParams);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Y >= yDelta) {
                            int range = Y - yDelta;
                            // Example: parent 1000 px, band 200 px, touch down at Y 300 with
                            // margin 0 gives yDelta 300. Moving to Y 550 gives range 250 and 450 ≤
                            // 500, so margin 250. Moving to Y 700 gives 600 > 500, so the band
                            // stays where it was.
                            if (v.getHeight() + range <= ((RelativeLayout) v.getParent()).getHeight() / 2) {
                                lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                                lParams.topMargin = Y - yDelta;
                                v.setLayoutParams(lParams);
                            }
                        }
                        break;
                }
                v.invalidate();
                return super.onTouch(v, event);
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                if (isMoving || btnAutoPlay.isSelected())
                    return;
                stopSoundPlayer();
                if (currentViewStatus == FRONT_VIEW)
                    moveToNext();
                else
                    moveToPrev();

            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                if (isMoving || btnAutoPlay.isSelected())
                    return;
                stopSoundPlayer();
                if (currentViewStatus == FRONT_VIEW)
                    moveToPrev();
                else
                    moveToNext();
            }
        });

        imgUnKnown = (ImageView) findViewById(R.id.imgUnKnown);
        imgUnKnown.setOnClickListener(this);
        imgGage = (ImageView) findViewById(R.id.imgGage);
        imgGagePoint = (ImageView) findViewById(R.id.imgGagePoint);

        imgSoundBack = (ImageView) findViewById(R.id.imgSoundBack);
        imgSoundBack.setOnClickListener(this);
        imgSound = (ImageView) findViewById(R.id.imgSound);
        imgSound.setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgSetting).setOnClickListener(this);

        // Rotation animations for changing cards; this activity is their listener, so their start
        // and end drive isMoving and the reload in onAnimationEnd.
        animationLeft = AnimationUtils.loadAnimation(this, R.anim.rotate_left);
        animationLeft.setAnimationListener(this);
        animationRight = AnimationUtils.loadAnimation(this, R.anim.rotate_right);
        animationRight.setAnimationListener(this);
        // Slides the band down by the practice_band_move_unit_px dimension times display density,
        // scaled by progress. For example, 40 × 2 rounds to 80, giving a margin of 40 at halfway.
        // Updates stop once the margin would exceed the band's own height.
        animationMoveDown = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) imgHide.getLayoutParams();
                lParams.topMargin = (int) (Math.round(getResources().getDimension(R.dimen.practice_band_move_unit_px) * getResources().getDisplayMetrics().density)
                        * interpolatedTime);
                if (lParams.topMargin > imgHide.getHeight()) {
                    return;
                }
                imgHide.setLayoutParams(lParams);
            }
        };
        animationMoveDown.setDuration(HIDE_DURATION);
        animationMoveDown.setAnimationListener(this);

        layoutCardFrontSide = (RelativeLayout) findViewById(R.id.layoutCardFrontSide);
        layoutCardRearSide = (RelativeLayout) findViewById(R.id.layoutCardRearSide);
        layoutCard = (LinearLayout) findViewById(R.id.layoutCard);
        // Card swipes use the same front/back direction rule as the band.
        layoutCard.setDrawingCacheEnabled(true);
        layoutCard.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                if (isMoving || btnAutoPlay.isSelected())
                    return;
                stopSoundPlayer();
                if (currentViewStatus == FRONT_VIEW)
                    moveToNext();
                else
                    moveToPrev();

            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                if (isMoving || btnAutoPlay.isSelected())
                    return;
                stopSoundPlayer();
                if (currentViewStatus == FRONT_VIEW)
                    moveToPrev();
                else
                    moveToNext();
            }
        });

        // On the rear side, a left swipe always goes forward and a right swipe always goes back,
        // whatever currentViewStatus holds.
        layoutCardRearSide.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                if (isMoving || btnAutoPlay.isSelected())
                    return;
                stopSoundPlayer();
                moveToNext();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                if (isMoving || btnAutoPlay.isSelected())
                    return;
                stopSoundPlayer();
                moveToPrev();
            }
        });
        layoutGageBack = (RelativeLayout) findViewById(R.id.layoutGageBack);
    }

    /**
     * Gauge widths are only known after layout, so the progress bar is sized again when the window
     * gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setProgressLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Past the last card the result dialog stays up and there is no card to load.
        if (!isFinish) setData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops word audio and any pending auto advance while the activity is in the background.
        stopSoundPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSoundPlayer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Back shows the quit confirmation unless the session has ended; returning false does not
     * consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!isFinish) {
                    showAlertDialog();
                }
                break;
        }
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        isMoving = true;
    }

    /**
     * Only the card rotations load a new card; the band slide just clears isMoving.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        isMoving = false;
        if (animation.equals(animationLeft) || animation.equals(animationRight)) {
            setData();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onClick(View v) {
        // After the result dialog opens, every click on the activity's views is ignored.
        if (!isFinish) {
            switch (v.getId()) {
                case R.id.imgBack:
                    showAlertDialog();
                    break;
                case R.id.imgSetting:
                    // Auto play stops before opening settings; on return, onResume calls setData,
                    // which rereads the changed settings.
                    stopAutoPlay();
                    startActivity(new Intent(this, SettingsPracticeActivity.class));
                    break;
                case R.id.imgUnKnown:
                    changeUnknown();
                    break;
                // The return and more buttons both flip the card.
                case R.id.imgReturn:
                    Log.e("[ST_DEBUG]", "imgReturn: ");
                    flipCard();
                    break;
                case R.id.imgSoundBack:
                case R.id.imgSound:
                    Log.e("[ST_DEBUG]", "imgSound: ");
                    playSound();
                    break;
                case R.id.imgMore:
                    Log.e("[ST_DEBUG]", "imgMore: ");
                    flipCard();
                    break;
                case R.id.btnAutoPlay:
                    changeAutoPlay();
                    break;
            }
        }
    }

    /**
     * The card being left is still in word, so addUnKnownPoint marks it at the gauge's current end
     * before setData advances. At index == totalCount, index stays there, no card loads and the
     * result dialog opens. On the back side no rotation plays; setData keeps BACK_VIEW, so the
     * next card opens on its back side.
     */
    private void moveToNext() {
        index++;
        currentRepeatCount = 0;
        if (index == totalCount) {
            stopAutoPlay();
            showFinishDialog();
        } else {
            addUnKnownPoint();
            playEffectSound(SOUND_PAGE);
            if (mEffectOn) {
                if (currentViewStatus == FRONT_VIEW) {
                    layoutCard.startAnimation(animationLeft);
                } else {
                    setData();
                }
            } else {
                setData();
            }
        }
    }

    /**
     * At the first card, index is clamped to 0 and only auto play stops; the same card stays shown
     * without reloading.
     */
    private void moveToPrev() {
        index--;
        currentRepeatCount = 0;
        // removeUnKnownPoint runs before setData and looks for the marker of the card at the new
        // index, the one returned to.
        if (index < 0) {
            index = 0;
            stopAutoPlay();
        } else {
            removeUnKnownPoint();
            playEffectSound(SOUND_PAGE);
            if (mEffectOn) {
                if (currentViewStatus == FRONT_VIEW) {
                    layoutCard.startAnimation(animationRight);
                } else {
                    setData();
                }
            } else {
                setData();
            }
        }
    }

    /**
     * Each AnimatorSet animates a single target, so every flip animator is loaded twice; the Hide
     * copies move imgHide along with the front face.
     */
    private void loadAnimations() {
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_right_out);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_left_in);
        mSetRightOutHide = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_right_out);
        mSetLeftInHide = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_left_in);

        mSetLeftOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_left_out);
        mSetRightIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_right_in);
        mSetLeftOutHide = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_left_out);
        mSetRightInHide = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_right_in);

        // When the front turns away, setPage hides the face that is no longer current.
        mSetLeftOut.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                setPage();
            }

        });

        // When the front comes back, the side indicator reappears and setPage hides the rear face.
        mSetLeftInHide.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                imgCardSide.setVisibility(View.VISIBLE);
                setPage();
            }

        });
    }

    /**
     * Both faces are made visible so both show during the turn. currentViewStatus is toggled right
     * away, so setPage, run from the animator listeners when the turn ends, already sees the new
     * side.
     */
    public void flipCard() {
        playEffectSound(SOUND_PAGE);
        layoutCardFrontSide.setVisibility(View.VISIBLE);
        layoutCardRearSide.setVisibility(View.VISIBLE);
        if (currentViewStatus == FRONT_VIEW) {
            mSetLeftOut.setTarget(layoutCardFrontSide);
            mSetLeftOutHide.setTarget(imgHide);
            mSetRightIn.setTarget(layoutCardRearSide);

            mSetLeftOut.start();
            mSetLeftOutHide.start();
            mSetRightIn.start();

            currentViewStatus = BACK_VIEW;
            imgCardSide.setVisibility(View.INVISIBLE);
        } else {
            mSetRightOut.setTarget(layoutCardRearSide);
            mSetLeftIn.setTarget(layoutCardFrontSide);
            mSetLeftInHide.setTarget(imgHide);

            mSetRightOut.start();
            mSetLeftIn.start();
            mSetLeftInHide.start();
            currentViewStatus = FRONT_VIEW;
        }
    }

    /**
     * Shows only the face matching currentViewStatus.
     */
    private void setPage() {
        if (currentViewStatus == FRONT_VIEW) {
            layoutCardFrontSide.setVisibility(View.VISIBLE);
            layoutCardRearSide.setVisibility(View.INVISIBLE);
        } else {
            layoutCardFrontSide.setVisibility(View.INVISIBLE);
            layoutCardRearSide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads everything for the card at index. Settings are read from preferences on every call,
     * so changes apply from the next card or when returning from settings. checkProgress records
     * the word as practised.
     */
    private void setData() {
        word = wordList.get(index);
        dbPool.checkProgress(lectureID, word.getId(), Define.TYPE_PRACTICE);

        Log.e("[ST_DEBUG]", "getExplainContext: " + word.getExplainContext());
        Log.e("[ST_DEBUG]", "getVocaTextSize: " + word.getVocaTextSize());

        mVoiceSoundOn = SharedPreferenceHelper.getPracticeVoiceSound(this);
        mRepeat = SharedPreferenceHelper.getPracticeRepeat(this);
        mSoundOn = SharedPreferenceHelper.getPracticeSound(this);
        mAuto = SharedPreferenceHelper.getPracticeAuto(this);
        // The preference is in seconds; for example 3 becomes 3000 ms for the scheduler.
        mDelay = SharedPreferenceHelper.getPracticeDelay(this) * 1000;
        mEffectOn = SharedPreferenceHelper.getPracticeEffect(this);
        mFont = word.getVocaTextSize();

        Log.e("[ST_DEBUG]", "getVocaTextSize: " + mFont);
        Log.e("[ST_DEBUG]", "course_mp3_yn: " + course_mp3_yn);

        // Sound buttons appear only when the course has its own audio files ("Y").
        if (course_mp3_yn.equals("Y")) {
            imgSound.setVisibility(View.VISIBLE);
            imgSoundBack.setVisibility(View.VISIBLE);
        } else {
            imgSound.setVisibility(View.INVISIBLE);
            imgSoundBack.setVisibility(View.INVISIBLE);
        }

        // An explanation that is null, empty or "N" counts as absent, so the flip buttons are
        // hidden.
        if (word.getExplainContext() == null || word.getExplainContext().equals("") || word.getExplainContext().equals("N")) {
            imgMore.setVisibility(View.INVISIBLE);
            imgReturn.setVisibility(View.INVISIBLE);
        } else {
            imgMore.setVisibility(View.VISIBLE);
            imgReturn.setVisibility(View.VISIBLE);
        }
        txtBackWord.setText(word.getExplainContext());


        txtTitle.setText(lectureName);

        txtWord.setText(word.getWord());
        txtMeaning.setText(word.getMeaning());
        // Shown one-based: index 0 of 20 words displays position 1 with total 20.
        txtProgressCount.setText(String.format(Define.FORMAT_PROGRESS_CONTENTS, (index + 1), totalCount));
        // The unknown mark comes from the database, so marks set in earlier sessions show up.
        imgUnKnown.setSelected(dbPool.isUnKnown(lectureID, word.getId()));

        // Order matters: the correct face is shown and the layout reset before playWord starts the
        // sound chain, which counts as the card's first play.
        setPage();

        changeFontSize();
        resetHide();
        setProgressLayout();

        playWord();
    }

    /**
     * Word size code 1, 2 or 3 selects the dimension pair; any other value keeps the previous
     * sizes. Autofit then lets the word shrink from that size to fit two lines.
     */
    private void changeFontSize() {
        switch (mFont) {
            case 1:
                txtWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.practice_word_text_1));
                txtMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.practice_meaning_text_1));
                break;
            case 2:
                txtWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.practice_word_text_2));
                txtMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.practice_meaning_text_2));
                break;
            case 3:
                txtWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.practice_word_text_3));
                txtMeaning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.practice_meaning_text_3));
                break;
        }
        AutofitHelper autoFit = AutofitHelper.create(txtWord);
        autoFit.setMaxLines(2);
        autoFit.setTextSize(txtWord.getTextSize());
    }

    private void resetHide() {
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) imgHide.getLayoutParams();
        lParams.topMargin = 0;
        imgHide.setLayoutParams(lParams);
    }

    private void setProgressLayout() {
        int w = ((RelativeLayout) imgGage.getParent()).getWidth();
        // Gauge width is proportional to cards reached: a width of 1000, 20 cards and index 4 give
        // 1000 / 20 × 5 = 250. The point is then centred on that end.
        int p = (int) (w / (float) totalCount * (index + 1));

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) imgGage.getLayoutParams();
        lParams.width = p;
        imgGage.setLayoutParams(lParams);
        imgGage.invalidate();

        RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) imgGagePoint.getLayoutParams();
        pointParams.setMargins(p - (imgGagePoint.getWidth() / 2), pointParams.topMargin, pointParams.rightMargin, pointParams.bottomMargin);
        imgGagePoint.setLayoutParams(pointParams);
        imgGagePoint.invalidate();
    }

    /**
     * Audio stops while asking. Continue resumes auto play from a fresh word play if it was on;
     * End leaves with RESULT_CANCELED.
     */
    private void showAlertDialog() {
        stopSoundPlayer();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.practice_dialog_message));
        builder.setNegativeButton(getResources().getString(R.string.practice_dialog_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (btnAutoPlay.isSelected()) {
                    startAutoPlay();
                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.practice_dialog_end), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Marks the session finished, which blocks clicks, the back confirmation and the onResume
     * reload, and records content progress before showing the summary.
     */
    private void showFinishDialog() {
        isFinish = true;
        dbPool.checkContentsProgress(lectureID, Define.TYPE_PRACTICE);
        PracticeResultDialog practiceFinishDialog = new PracticeResultDialog(this);
        practiceFinishDialog.setCancelable(false);
        practiceFinishDialog.setCanceledOnTouchOutside(false);
        practiceFinishDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        practiceFinishDialog.show();
    }

    /**
     * Summary with total and unknown counts. When there are no unknown words the unknown button is
     * dimmed and gets no listener, so it does nothing.
     */
    private class PracticeResultDialog extends Dialog implements View.OnClickListener {
        private int unKnownCount;

        public PracticeResultDialog(Context context) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.practice_result_dialog);

            unKnownCount = dbPool.getUnKnownCount(lectureID);

            ((TextView) findViewById(R.id.txtContentsName)).setText(contentsName);
            ((TextView) findViewById(R.id.txtLectureName)).setText(lectureName);
            ((TextView) findViewById(R.id.txtTotal)).setText("" + totalCount);
            ((TextView) findViewById(R.id.txtUnKnownCount)).setText("" + unKnownCount);

            findViewById(R.id.btnFirst).setOnClickListener(this);
            findViewById(R.id.btnList).setOnClickListener(this);

            if (unKnownCount == 0) {
                findViewById(R.id.btnUnKnown).setAlpha(Define.ALPHA_50);
            } else {
                findViewById(R.id.btnUnKnown).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Every button builds the same intent for the training screen: btnFirst resets
            // practice data and returns RESULT_OK, btnList returns RESULT_CANCELED, and btnUnKnown
            // returns RESULT_OK with the unknown word list attached.
            Intent intent = new Intent(PracticeActivity.this, TrainingActivity.class);
            intent.putExtra("lecture_id", lectureID);
            intent.putExtra("lecture_name", lectureName);
            intent.putExtra("contents_name", contentsName);
            intent.putExtra("course_mp3_yn", course_mp3_yn);

            switch (v.getId()) {
                case R.id.btnFirst:
                    dbPool.initPracticeByLectureID(lectureID);
                    setResult(RESULT_OK, intent);
                    break;
                case R.id.btnList:
                    setResult(RESULT_CANCELED);
                    break;
                case R.id.btnUnKnown:
                    intent.putParcelableArrayListExtra("unknown_word_list", dbPool.getUnKnownWordList(lectureID));
                    setResult(RESULT_OK, intent);
                    break;
            }

            dismiss();
            finish();
        }

        /**
         * Back inside the dialog closes it and the activity with RESULT_CANCELED.
         */
        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    setResult(RESULT_CANCELED);
                    dismiss();
                    finish();
                    break;
            }
            return false;

        }
    }

    /**
     * Draws a black square, a third of the gauge height wide and tall, at the gauge's current
     * right end and tagged with the word. For example, a 30 px gauge gives a 10 × 10 square 10 px
     * from the top.
     */
    private void addUnKnownPoint() {
        if (imgUnKnown.isSelected()) {
            View view = new View(this);
            view.setTag(word);
            view.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(imgGage.getHeight() / 3, imgGage.getHeight() / 3);
            lParams.leftMargin = imgGage.getWidth();
            lParams.topMargin = imgGage.getHeight() / 3;
            view.setLayoutParams(lParams);
            layoutGageBack.addView(view);
            layoutGageBack.invalidate();
        }
    }

    private void removeUnKnownPoint() {
        // The lookup uses the word at the current index; findViewWithTag compares tags with
        // equals.
        View childView = layoutGageBack.findViewWithTag(wordList.get(index));
        if (childView != null) {
            layoutGageBack.removeView(childView);
            layoutGageBack.invalidate();
        }
    }

    /**
     * Adding a mark only updates the database and button; the gauge square appears later, when
     * moveToNext leaves the card. Removing also deletes a square already drawn for this card.
     */
    private void changeUnknown() {
        playEffectSound(SOUND_BOOKMARK);
        if (imgUnKnown.isSelected()) {
            dbPool.deleteFromUnKnown(lectureID, word.getId());
            imgUnKnown.setSelected(false);
            removeUnKnownPoint();
        } else {
            dbPool.addToUnKnown(lectureID, word.getId());
            imgUnKnown.setSelected(true);
        }
    }

    /**
     * Turning auto play on first stops any manual playback, so the chain restarts cleanly.
     */
    private void changeAutoPlay() {
        if (btnAutoPlay.isSelected()) {
            stopAutoPlay();
        } else {
            stopSoundPlayer();
            startAutoPlay();
        }
    }

    private void startAutoPlay() {
        txtAuto.setAlpha(ALPHA_ON);
        btnAutoPlay.setAlpha(ALPHA_ON);
        btnAutoPlay.setSelected(true);
        // The count restarts so the current card gets its full mRepeat plays before advancing.
        currentRepeatCount = 0;
        playWord();
    }

    /**
     * Besides silencing audio and the pending advance, the band returns to the top.
     */
    private void stopAutoPlay() {
        stopSoundPlayer();
        txtAuto.setAlpha(ALPHA_OFF);
        btnAutoPlay.setAlpha(ALPHA_OFF);
        btnAutoPlay.setSelected(false);
        currentRepeatCount = 0;
        resetHide();
    }

    private void playSound() {
        // Manual replay works only with the voice setting on and auto play off, since auto play
        // drives its own chain.
        if (mVoiceSoundOn && !btnAutoPlay.isSelected()) {
            stopSoundPlayer();
            playWord();
        }

    }

    private void playWord() {
        // The count rises even when nothing plays; with voice off and auto play off no completion
        // fires, so the chain ends here.
        currentRepeatCount++;
        if (mVoiceSoundOn || btnAutoPlay.isSelected()) {
            if (isSample) {
                // Sample content plays a bundled raw resource named after the file minus its last
                // four characters; for example "apple.mp3" gives "apple". Course audio is played
                // from the downloaded path. Otherwise the fixed raw resource "second" plays
                // instead.
                wordSoundPlayer.play(this, getResources().getIdentifier(word.getWordSound().substring(0, word.getWordSound().length() - 4), "raw", getPackageName()));
            } else if (course_mp3_yn.equals("Y")) {
                wordSoundPlayer.play(contentsFilePath + "/" + word.getWordSound());
            } else {
                wordSoundPlayer.play(this, getResources().getIdentifier("second", "raw", getPackageName()));
            }
        }
    }

    /**
     * Reached only from the word player in TYPE_AUTO_BOTH mode, using the same three sound sources
     * as playWord.
     */
    private void playMeaning() {
        if (mVoiceSoundOn || btnAutoPlay.isSelected()) {
            if (isSample) {
                meaningSoundPlayer.play(this, getResources().getIdentifier(word.getMeaningSound().substring(0, word.getMeaningSound().length() - 4), "raw", getPackageName()));
            } else if (course_mp3_yn.equals("Y")) {
                meaningSoundPlayer.play(contentsFilePath + "/" + word.getMeaningSound());
            } else {
                meaningSoundPlayer.play(this, getResources().getIdentifier("second", "raw", getPackageName()));
            }
        }
        // The band slides down on the first meaning of a card during auto play, not on repeats.
        if (btnAutoPlay.isSelected() && currentRepeatCount == 1) {
            imgHide.startAnimation(animationMoveDown);
        }
    }

    private void playEffectSound(String soundType) {
        // Effect sounds follow their own setting, independent of the voice setting.
        if (mSoundOn) {
            rawSoundPlayer.play(this, getResources().getIdentifier(soundType, "raw", getPackageName()));
        }
    }

    /**
     * The word and meaning players and the wait after them are stopped. The shared effect player
     * keeps playing.
     */
    private void stopSoundPlayer() {
        delayScheduler.stopScheduler();
        if (wordSoundPlayer.isPlaying()) {
            wordSoundPlayer.stop();
        }
        if (meaningSoundPlayer.isPlaying()) {
            meaningSoundPlayer.stop();
        }
    }
}
