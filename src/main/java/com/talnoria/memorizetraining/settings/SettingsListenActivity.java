/*
 * Shows the listening settings: which items to play, how many repeats and how long a delay, each
 * stored through SharedPreferenceHelper. initView binds the image views and this click listener.
 * onResume then calls setData, which paints the selection from the stored values. Clicks route
 * through onClick into the change methods, which write the preference and update the selected
 * images together. Play items are held as a bit mask (1 for the word, 2 for the meaning) and may
 * both be on, while repeat and delay each select one of three images.
 */
package com.talnoria.memorizetraining.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;

public class SettingsListenActivity extends Activity implements View.OnClickListener {

    //VIEWS
    private ImageView imgWord, imgMeaning, imgRepeat1, imgRepeat2, imgRepeat3,
            imgDelay1, imgDelay2, imgDelay3;

    //------------------------------------------------------------
    // OVERRIDE FUNCTIONS
    //------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_listen);

// INITIAL VIEWS
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
// SET DATA
        setData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

// OVERRIDE CLICK EVENT
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;

//APPEARED WORD SETTINGS
            case R.id.imgWord:
                // Codes 1 and 2 here are the mask bits for word and meaning, not list positions.
                changePlayItemSelected(1);
                break;
            case R.id.imgMeaning:
                changePlayItemSelected(2);
                break;

//PLAY NUMBER TIME SETTINGS
            case R.id.imgRepeat1:
                changeRepeatSelected(1);
                break;
            case R.id.imgRepeat2:
                changeRepeatSelected(2);
                break;
            case R.id.imgRepeat3:
                changeRepeatSelected(3);
                break;

//PLAY DELAY TIME SETTINGS
            case R.id.imgDelay1:
                changeDelaySelected(1);
                break;
            case R.id.imgDelay2:
                changeDelaySelected(2);
                break;
            case R.id.imgDelay3:
                changeDelaySelected(3);
                break;
        }
    }

    private void initView(){
// IMAGE VIEWS
        imgWord = (ImageView) findViewById(R.id.imgWord);
        imgWord.setOnClickListener(this);
        imgMeaning = (ImageView) findViewById(R.id.imgMeaning);
        imgMeaning.setOnClickListener(this);
        imgRepeat1 = (ImageView) findViewById(R.id.imgRepeat1);
        imgRepeat1.setOnClickListener(this);
        imgRepeat2 = (ImageView) findViewById(R.id.imgRepeat2);
        imgRepeat2.setOnClickListener(this);
        imgRepeat3 = (ImageView) findViewById(R.id.imgRepeat3);
        imgRepeat3.setOnClickListener(this);
        imgDelay1 = (ImageView) findViewById(R.id.imgDelay1);
        imgDelay1.setOnClickListener(this);
        imgDelay2 = (ImageView) findViewById(R.id.imgDelay2);
        imgDelay2.setOnClickListener(this);
        imgDelay3 = (ImageView) findViewById(R.id.imgDelay3);
        imgDelay3.setOnClickListener(this);

// OTHERS
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    /**
     * Play items are only read here, but repeat and delay go through their change methods, which
     * also write the value just read back to preferences.
     */
    private void setData(){
        initPlayItemSelected();
        changeRepeatSelected(SharedPreferenceHelper.getListenRepeat(SettingsListenActivity.this));
        changeDelaySelected(SharedPreferenceHelper.getListenDelay(SettingsListenActivity.this));
    }

    private void initPlayItemSelected(){
        int playItems = SharedPreferenceHelper.getListenPlayItem(SettingsListenActivity.this);
        // Each image is selected if its bit is set, so a mask of 3 selects both and 1 selects only
        // the word.
        imgWord.setSelected((playItems & 1) == 1);
        imgMeaning.setSelected((playItems & 2) == 2);
    }

    private void changePlayItemSelected(int playItemCode){
        int playItems = SharedPreferenceHelper.getListenPlayItem(SettingsListenActivity.this);
        // Keep at least one play item selected
        if (playItems == playItemCode)
            return;
        // Any code other than 1 or 2 keeps these defaults and so toggles the word bit.
        int code = 1;
        ImageView img = imgWord;
        switch (playItemCode) {
            case 1:
                code = 1;
                img = imgWord;
                break;
            case 2:
                code = 2;
                img = imgMeaning;
                break;
        }
        // A set bit is cleared with XOR and a clear one added with OR; for example, mask 3 with
        // meaning tapped gives 3 ^ 2 = 1, mask 1 with meaning tapped gives 1 | 2 = 3, and mask 1
        // with word tapped already returned above.
        if ((playItems & code) == code) {
            img.setSelected(false);
            playItems ^= code;
        } else {
            img.setSelected(true);
            playItems |= code;
        }
        // The new mask is saved only after the image has been updated; the early return above
        // skips both steps.
        SharedPreferenceHelper.setListenPlayItem(SettingsListenActivity.this, playItems);
    }

    private void changeRepeatSelected(int numRepeat){
        /**
         * Change number of repeat times
         */
        SharedPreferenceHelper.setListenRepeat(SettingsListenActivity.this, numRepeat);
        // Only 1 and 2 match explicitly; every other value, such as 0 or 5, selects imgRepeat3
        // while that raw value is still stored.
        if (numRepeat == 1) {
            imgRepeat1.setSelected(true);
            imgRepeat2.setSelected(false);
            imgRepeat3.setSelected(false);
        } else if (numRepeat == 2) {
            imgRepeat1.setSelected(false);
            imgRepeat2.setSelected(true);
            imgRepeat3.setSelected(false);
        } else {
            imgRepeat1.setSelected(false);
            imgRepeat2.setSelected(false);
            imgRepeat3.setSelected(true);
        }
    }

    private void changeDelaySelected(int delaySeconds){
        /**
         * Change delay seconds
         */
        SharedPreferenceHelper.setListenDelay(SettingsListenActivity.this, delaySeconds);
        // Same three-way choice as repeat: values other than 1 or 2 select imgDelay3 but are
        // stored unchanged.
        if (delaySeconds == 1) {
            imgDelay1.setSelected(true);
            imgDelay2.setSelected(false);
            imgDelay3.setSelected(false);
        } else if (delaySeconds == 2) {
            imgDelay1.setSelected(false);
            imgDelay2.setSelected(true);
            imgDelay3.setSelected(false);
        } else {
            imgDelay1.setSelected(false);
            imgDelay2.setSelected(false);
            imgDelay3.setSelected(true);
        }
    }
}
