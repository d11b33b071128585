/*
 * Shows the practice settings screen, where voice sound, sound, effects, auto type, repeat count
 * and delay are each chosen from a small group of image toggles. initView looks up each group's
 * images and registers this activity as their click listener. onResume then calls setData to paint
 * every group from the values held by SharedPreferenceHelper. Each change method called from
 * onClick or setData writes its value to preferences and selects one image of its group while
 * clearing the others, so the stored value and the on-screen selection move together. Those
 * methods dereference the image fields, so initView has to run before any of them.
 */
package com.talnoria.memorizetraining.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talnoria.memorizetraining.Define;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;

public class SettingsPracticeActivity extends Activity implements View.OnClickListener {

    //VIEWS
    private ImageView imgVoiceSoundOn, imgVoiceSoundOff, imgRepeat1, imgRepeat2, imgRepeat3, imgSoundOn, imgSoundOff,
            imgAutoBoth, imgAutoEng, imgDelay1, imgDelay2, imgDelay3, imgEffectOn, imgEffectOff, imgFont1, imgFont2, imgFont3;

    //------------------------------------------------------------
    // OVERRIDE FUNCTIONS
    //------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the layout first lets findViewById in initView find the views.
        setContentView(R.layout.activity_settings_practice);

// INITIAL VIEWS
        initView();
    }

    @Override
    protected void onResume() {
        // Running setData on each resume repaints the toggles from storage whenever the screen
        // returns to the front, not only when it is first created.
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
        // Views whose ids are not listed here are ignored by this switch.
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;

            //REPEAT NUMBER SETTINGS
            case R.id.imgRepeat1:
                changeRepeatSelected(1);
                break;
            case R.id.imgRepeat2:
                changeRepeatSelected(2);
                break;
            case R.id.imgRepeat3:
                changeRepeatSelected(3);
                break;

            //DELAY WHILE PLAYING SETTINGS
            case R.id.imgDelay1:
                changeDelaySelected(1);
                break;
            case R.id.imgDelay2:
                changeDelaySelected(2);
                break;
            case R.id.imgDelay3:
                changeDelaySelected(3);
                break;

            //VOICE SOUND SETTINGS
            case R.id.imgVoiceSoundOn:
                changeVoiceSoundSelected(true);
                break;
            case R.id.imgVoiceSoundOff:
                changeVoiceSoundSelected(false);
                break;

            //SOUND SETTINGS
            case R.id.imgSoundOn:
                changeSoundSelected(true);
                break;
            case R.id.imgSoundOff:
                changeSoundSelected(false);
                break;

            //AUTO SETTINGS
            case R.id.imgAutoBoth:
                // The auto type is passed as a Define constant rather than a plain number, and
                // changeAutoSelected compares it only against TYPE_AUTO_BOTH.
                changeAutoSelected(Define.TYPE_AUTO_BOTH);
                break;
            case R.id.imgAutoEng:
                changeAutoSelected(Define.TYPE_AUTO_ENG);
                break;

            //EFFECT SETTINGS
            case R.id.imgEffectOn:
                changeEffectSelected(true);
                break;
            case R.id.imgEffectOff:
                changeEffectSelected(false);
                break;
        }
    }

    /**
     * Every image that onClick or setData reaches is looked up here; a view missing from
     * activity_settings_practice would make findViewById return null and the following
     * setOnClickListener call throw.
     */
    private void initView() {
// IMAGE VIEWS
        //VOICE SOUND VIEWS
        imgVoiceSoundOn = (ImageView) findViewById(R.id.imgVoiceSoundOn);
        imgVoiceSoundOn.setOnClickListener(this);
        imgVoiceSoundOff = (ImageView) findViewById(R.id.imgVoiceSoundOff);
        imgVoiceSoundOff.setOnClickListener(this);

        //REPEAT NUMBER VIEWS
        imgRepeat1 = (ImageView) findViewById(R.id.imgRepeat1);
        imgRepeat1.setOnClickListener(this);
        imgRepeat2 = (ImageView) findViewById(R.id.imgRepeat2);
        imgRepeat2.setOnClickListener(this);
        imgRepeat3 = (ImageView) findViewById(R.id.imgRepeat3);
        imgRepeat3.setOnClickListener(this);

        //SOUND VIEWS
        imgSoundOn = (ImageView) findViewById(R.id.imgSoundOn);
        imgSoundOn.setOnClickListener(this);
        imgSoundOff = (ImageView) findViewById(R.id.imgSoundOff);
        imgSoundOff.setOnClickListener(this);

        //AUTO VIEWS
        imgAutoBoth = (ImageView) findViewById(R.id.imgAutoBoth);
        imgAutoBoth.setOnClickListener(this);
        imgAutoEng = (ImageView) findViewById(R.id.imgAutoEng);
        imgAutoEng.setOnClickListener(this);

        //DELAY VIEWS
        imgDelay1 = (ImageView) findViewById(R.id.imgDelay1);
        imgDelay1.setOnClickListener(this);
        imgDelay2 = (ImageView) findViewById(R.id.imgDelay2);
        imgDelay2.setOnClickListener(this);
        imgDelay3 = (ImageView) findViewById(R.id.imgDelay3);
        imgDelay3.setOnClickListener(this);

        //EFFECT VIEWS
        imgEffectOn = (ImageView) findViewById(R.id.imgEffectOn);
        imgEffectOn.setOnClickListener(this);
        imgEffectOff = (ImageView) findViewById(R.id.imgEffectOff);
        imgEffectOff.setOnClickListener(this);

// OTHERS
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    private void setData() {
        /**
         * 1. Change voice sound settings
         * 2. Change number of repeat times
         * 3. Change sound settings
         * 4. Change auto type
         * 5. Change delay seconds
         * 6. Change effect settings
         */
        changeVoiceSoundSelected(SharedPreferenceHelper.getPracticeVoiceSound(SettingsPracticeActivity.this));
        // Each call writes the value it just read back to preferences, so a stored value outside
        // the expected range, say repeat 7, is kept as is while imgRepeat3 is shown.
        changeRepeatSelected(SharedPreferenceHelper.getPracticeRepeat(SettingsPracticeActivity.this));
        changeSoundSelected(SharedPreferenceHelper.getPracticeSound(SettingsPracticeActivity.this));
        changeAutoSelected(SharedPreferenceHelper.getPracticeAuto(SettingsPracticeActivity.this));
        changeDelaySelected(SharedPreferenceHelper.getPracticeDelay(SettingsPracticeActivity.this));
        changeEffectSelected(SharedPreferenceHelper.getPracticeEffect(SettingsPracticeActivity.this));
    }

    /**
     * Called both from setData with the stored value and from onClick with the tapped choice; in
     * both cases the value is saved again.
     */
    private void changeVoiceSoundSelected(boolean isVoiceSoundOn) {
        /**
         * Change voice sound settings
         */
        SharedPreferenceHelper.setPracticeVoiceSound(SettingsPracticeActivity.this, isVoiceSoundOn);
        // Exactly one image of the pair is selected, so the pair behaves like a two-way switch.
        if (isVoiceSoundOn) {
            imgVoiceSoundOn.setSelected(true);
            imgVoiceSoundOff.setSelected(false);
        } else {
            imgVoiceSoundOn.setSelected(false);
            imgVoiceSoundOff.setSelected(true);
        }
    }

    private void changeRepeatSelected(int numRepeat) {
        /**
         * Change number of repeat times
         */
        SharedPreferenceHelper.setPracticeRepeat(SettingsPracticeActivity.this, numRepeat);
        // Values 1 and 2 select their own image; any other value, including 0, negatives or
        // anything above 3, falls to the last branch and selects imgRepeat3.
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

    private void changeSoundSelected(boolean isSoundOn) {
        /**
         * Change sound settings
         */
        SharedPreferenceHelper.setPracticeSound(SettingsPracticeActivity.this, isSoundOn);
        // As with voice sound, the on and off images are always set to opposite states.
        if (isSoundOn) {
            imgSoundOn.setSelected(true);
            imgSoundOff.setSelected(false);
        } else {
            imgSoundOn.setSelected(false);
            imgSoundOff.setSelected(true);
        }
    }

    private void changeAutoSelected(int typeAuto) {
        /**
         * Change auto type
         */
        SharedPreferenceHelper.setPracticeAuto(SettingsPracticeActivity.this, typeAuto);
        // Only TYPE_AUTO_BOTH selects imgAutoBoth. Every other value selects imgAutoEng and is
        // still stored as given.
        if (typeAuto == Define.TYPE_AUTO_BOTH) {
            imgAutoBoth.setSelected(true);
            imgAutoEng.setSelected(false);
        } else {
            imgAutoBoth.setSelected(false);
            imgAutoEng.setSelected(true);
        }
    }

    private void changeDelaySelected(int delaySeconds) {
        /**
         * Change delay seconds
         */
        SharedPreferenceHelper.setPracticeDelay(SettingsPracticeActivity.this, delaySeconds);
        // Delay follows the same rule as repeat: 1 and 2 match directly and everything else
        // selects imgDelay3 while the raw seconds value is stored.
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

    private void changeEffectSelected(boolean isEffectOn) {
        /**
         * Change effect settings
         */
        SharedPreferenceHelper.setPracticeEffect(SettingsPracticeActivity.this, isEffectOn);
        // Effect uses the same two-image switch as sound and voice sound.
        if (isEffectOn) {
            imgEffectOn.setSelected(true);
            imgEffectOff.setSelected(false);
        } else {
            imgEffectOn.setSelected(false);
            imgEffectOff.setSelected(true);
        }
    }

    private void changeFontSelected(int typeFont){
        /**
         * Change list fonts
         */
        SharedPreferenceHelper.setPracticeFont(SettingsPracticeActivity.this, typeFont);
    }
}
