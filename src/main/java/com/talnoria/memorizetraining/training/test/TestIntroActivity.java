/*
 * Shows the screen before a memorization test: on the first visit a four-page swipeable tutorial,
 * otherwise straight away a countdown that then opens one of four test activities. onCreate picks
 * the target activity from the "test_type" extra and copies the lecture and word-list extras onto
 * the intent it will launch. onCreate also wires the flipper's swipe handlers. A stored tutorial
 * flag decides between the tutorial and the countdown. The swipe handlers and changePage share
 * currentIndex; changePage runs when a slide's in-animation ends, so the page dots follow the
 * finished slide. The countdown steps duration down from 4 on each scheduler callback, and on the
 * fifth callback it starts the test and closes this screen.
 */
package com.talnoria.memorizetraining.training.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.helper.OnSwipeTouchListener;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;
import com.talnoria.memorizetraining.helper.TimeScheduler;

/**
 * Train Test를 시작하기 전 팝업을 보여주기 위한 class
 */
public class TestIntroActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {
    private ImageView imgCount;
    private ImageView imgRandom;
    private ImageView imgPage1, imgPage2, imgPage3, imgPage4;

    /**
     * Intent for the chosen test activity; built in onCreate and only started when the countdown
     * reaches its last step.
     */
    private Intent intent;
    private Intent intentGet;

    private Animation animationLeftIn, animationLeftOut, animationRightIn, animationRightOut;
    private ViewFlipper viewFlipperTutorial;

    private Context context;
    private final TimeScheduler timeScheduler = new TimeScheduler();

    /**
     * Tutorial page shown, from 1 to 4; swipes wrap it around in both directions.
     */
    private int currentIndex;
    /**
     * Countdown step; 4 to 1 change the images, and anything lower launches the test.
     */
    private int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_intro);
        context = this;

        currentIndex = 1;
        duration = 4;

        intent = null;

        imgCount = (ImageView) findViewById(R.id.imgCount);
        imgRandom = (ImageView) findViewById(R.id.imgRandom);

        imgPage1 = (ImageView) findViewById(R.id.imgPage1);
        imgPage2 = (ImageView) findViewById(R.id.imgPage2);
        imgPage3 = (ImageView) findViewById(R.id.imgPage3);
        imgPage4 = (ImageView) findViewById(R.id.imgPage4);

        ImageView imgTestType = (ImageView) findViewById(R.id.imgTestType);

        // A missing extra falls back to TYPE_TEST1, so the first test and its type image are used.
        int testType = getIntent().getIntExtra("test_type", Define.TYPE_TEST1);
        switch (testType) {
            case Define.TYPE_TEST1:
                intent = new Intent(this, Test1Activity.class);
                imgTestType.setBackgroundResource(R.drawable.type1);
                break;
            case Define.TYPE_TEST2:
                intent = new Intent(this, Test2Activity.class);
                imgTestType.setBackgroundResource(R.drawable.type2);
                break;
            case Define.TYPE_TEST3:
                intent = new Intent(this, Test3Activity.class);
                imgTestType.setBackgroundResource(R.drawable.type3);
                break;
            case Define.TYPE_TEST4:
                intent = new Intent(this, Test4Activity.class);
                imgTestType.setBackgroundResource(R.drawable.type4);
                break;
        }
        // Forwards the caller's data unchanged to the test; a missing lecture_id becomes 1, and
        // the string and list extras pass through as whatever the caller sent.
        intent.putExtra("lecture_id", getIntent().getIntExtra("lecture_id", 1));
        intent.putExtra("lecture_name", getIntent().getStringExtra("lecture_name"));
        intent.putExtra("contents_name", getIntent().getStringExtra("contents_name"));
        intent.putParcelableArrayListExtra("word_list", getIntent().getParcelableArrayListExtra("word_list"));
        // Stops the platform's transition animation when the test opens after the countdown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        animationLeftIn = AnimationUtils.loadAnimation(this, R.anim.swipe_left_in);
        animationLeftOut = AnimationUtils.loadAnimation(this, R.anim.swipe_left_out);

        animationRightIn = AnimationUtils.loadAnimation(this, R.anim.swipe_right_in);
        animationRightOut = AnimationUtils.loadAnimation(this, R.anim.swipe_right_out);

        viewFlipperTutorial = (ViewFlipper) findViewById(R.id.viewFlipperTutorial);
        viewFlipperTutorial.setInAnimation(animationLeftIn);
        viewFlipperTutorial.setOutAnimation(animationLeftOut);
        // Swipe left moves forward (4 wraps to 1, then showNext) and swipe right moves back (1
        // wraps to 4, then showPrevious). Each swipe sets matching in and out animations and
        // registers this activity as the in-animation listener, so onAnimationEnd updates the dots
        // once the slide finishes.
        viewFlipperTutorial.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeLeft() {
                if (currentIndex == 4) {
                    currentIndex = 1;
                }else{
                    currentIndex++;
                }
                viewFlipperTutorial.setInAnimation(animationLeftIn);
                viewFlipperTutorial.setOutAnimation(animationLeftOut);
                viewFlipperTutorial.getInAnimation().setAnimationListener((Animation.AnimationListener)context);
                viewFlipperTutorial.showNext();
            }

            @Override
            public void onSwipeRight() {

                if (currentIndex == 1) {
                    currentIndex = 4;
                }else{
                    currentIndex--;
                }
                viewFlipperTutorial.setInAnimation(animationRightIn);
                viewFlipperTutorial.setOutAnimation(animationRightOut);
                viewFlipperTutorial.getInAnimation().setAnimationListener((Animation.AnimationListener)context);
                viewFlipperTutorial.showPrevious();
            }
        });

        // The flag is true only after showTutorial has run once, so later visits skip the tutorial
        // and its skip button is never wired.
        if (SharedPreferenceHelper.getTutorialOpened(TestIntroActivity.this)) {
            startCountDown();
        }else{
            findViewById(R.id.imgSkip).setOnClickListener(TestIntroActivity.this);
            showTutorial();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs when a slide's in-animation ends, so the dots change after the slide rather than
        // when the swipe starts.
        changePage();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving during the countdown opens no test.
        timeScheduler.stopScheduler();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);

        return false;
    }

    @Override
    public void onClick(View v) {
        // imgSkip is the only view that uses this listener; tapping it leaves the tutorial on any
        // page and starts the countdown.
        switch (v.getId()) {
            case R.id.imgSkip:
                startCountDown();
                break;
        }
    }

    private void showTutorial() {
        // The flag is written before the pages are built, so the tutorial appears only once even
        // if the user leaves it early.
        SharedPreferenceHelper.setTutorialOpened(TestIntroActivity.this, true);

        // Resources are looked up by name with the page number; for i = 2 that is drawables
        // "tuto_img2" and "tuto_tit2" and string "tutorial_type2_guide".
        for (int i = 1; i <= 4; i++) {
            View view = getLayoutInflater().inflate(R.layout.view_tutorial, viewFlipperTutorial, false);

            ((ImageView) view.findViewById(R.id.imgTutorial)).setImageResource(getResources().getIdentifier("tuto_img" + i, "drawable", getPackageName()));
            view.findViewById(R.id.imgType).setBackgroundResource(getResources().getIdentifier("tuto_tit" + i, "drawable", getPackageName()));
            ((TextView) view.findViewById(R.id.txtGuide)).setText(getResources().getIdentifier(String.format("tutorial_type%d_guide", i), "string", getPackageName()));
            viewFlipperTutorial.addView(view);
        }

        // Marks the first dot, since currentIndex starts at 1 and no animation has run yet.
        changePage();
        findViewById(R.id.layoutTutorial).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutIntro).setVisibility(View.INVISIBLE);
    }

    /**
     * Selects only the dot that matches currentIndex. Any value other than 1, 2 or 3 selects the
     * fourth dot, and that branch also swaps the skip button's image for the done image.
     */
    private void changePage() {
        if (currentIndex == 1) {
            imgPage1.setSelected(true);
            imgPage2.setSelected(false);
            imgPage3.setSelected(false);
            imgPage4.setSelected(false);
        } else if (currentIndex == 2) {
            imgPage1.setSelected(false);
            imgPage2.setSelected(true);
            imgPage3.setSelected(false);
            imgPage4.setSelected(false);
        } else if (currentIndex == 3) {
            imgPage1.setSelected(false);
            imgPage2.setSelected(false);
            imgPage3.setSelected(true);
            imgPage4.setSelected(false);
        } else {
            imgPage1.setSelected(false);
            imgPage2.setSelected(false);
            imgPage3.setSelected(false);
            imgPage4.setSelected(true);

            findViewById(R.id.imgSkip).setBackgroundResource(R.drawable.tuto_btn_done);
        }
    }

    /**
     * 카운다운 타이머 실행
     */
    private void startCountDown() {
        // Hides the tutorial and shows the countdown layout; this is the same whether it comes
        // from onCreate or from the skip button.
        findViewById(R.id.layoutTutorial).setVisibility(View.GONE);
        findViewById(R.id.layoutIntro).setVisibility(View.VISIBLE);

        timeScheduler.startScheduler(0L, 1000L, new TimeScheduler.TimerScheduleListener() {
            @Override
            public void handleMessage(TimeScheduler timer) {
                // Trace: callback 1 sees 4 and shows count_3; callback 2 sees 3 and shows count_2;
                // callback 3 sees 2 and shows count_1 with ready; callback 4 sees 1 and shows go
                // with start; callback 5 sees 0 and opens the test.
                if (duration == 4) {
                    imgCount.setImageResource(R.drawable.count_3);
                } else if (duration == 3) {
                    imgCount.setImageResource(R.drawable.count_2);
                } else if (duration == 2) {
                    imgCount.setImageResource(R.drawable.count_1);
                    imgRandom.setBackgroundResource(R.drawable.ready);
                } else if (duration == 1) {
                    imgCount.setImageResource(R.drawable.go);
                    imgRandom.setBackgroundResource(R.drawable.start);
                } else {
                    // Stopping the scheduler first keeps further callbacks from starting the test
                    // again. finish removes this screen, so Back from the test does not return to
                    // it.
                    timeScheduler.stopScheduler();
                    startActivity(intent);
                    finish();
                }

                // Forces a redraw of both images after their drawables change.
                imgCount.invalidate();
                imgRandom.invalidate();

                duration--;
            }
        });
    }
}
