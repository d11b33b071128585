/*
 * Shows two on/off choices, sound and vibration, each stored through SharedPreferenceHelper and
 * shown as a pair of images where only one is selected at a time. onResume reads both stored
 * values and passes them through the same change methods the buttons use. This way the images
 * match the stored values each time the screen comes back.
 */
package com.talnoria.memorizetraining.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;

public class SettingsTestActivity extends Activity implements View.OnClickListener {

    private ImageView imgSoundOn;
    private ImageView imgSoundOff;
    private ImageView imgVibrationOn;
    private ImageView imgVibrationOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings_test);

        imgSoundOn = (ImageView) this.findViewById(R.id.imgSoundOn);
        imgSoundOn.setOnClickListener(this);
        imgSoundOff = (ImageView) this.findViewById(R.id.imgSoundOff);
        imgSoundOff.setOnClickListener(this);
        imgVibrationOn = (ImageView) this.findViewById(R.id.imgVibrationOn);
        imgVibrationOn.setOnClickListener(this);
        imgVibrationOff = (ImageView) this.findViewById(R.id.imgVibrationOff);
        imgVibrationOff.setOnClickListener(this);
        this.findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                this.onBackPressed();
                break;
            case R.id.imgSoundOn:
                changeSoundSelected(true);
                break;
            case R.id.imgSoundOff:
                changeSoundSelected(false);
                break;
            case R.id.imgVibrationOn:
                changeVibrationSelected(true);
                break;
            case R.id.imgVibrationOff:
                changeVibrationSelected(false);
                break;
        }
    }

    private void setData() {
        // Passing the loaded values through the change methods writes them back unchanged, but it
        // sets both images of each pair in one place.
        changeSoundSelected(SharedPreferenceHelper.getTestSound(this));
        changeVibrationSelected(SharedPreferenceHelper.getTestVibration(this));
    }

    /**
     * Stores the choice first, then selects exactly one image of the pair; tapping the side that
     * is already selected just stores the same value again.
     */
    private void changeSoundSelected(boolean isSoundOn) {
        SharedPreferenceHelper.setTestSound(this, isSoundOn);
        if(isSoundOn) {
            imgSoundOn.setSelected(true);
            imgSoundOff.setSelected(false);
        } else {
            imgSoundOn.setSelected(false);
            imgSoundOff.setSelected(true);
        }
    }

    /**
     * Same pattern as changeSoundSelected, applied to the vibration pair.
     */
    private void changeVibrationSelected(boolean isVibrationOn) {
        SharedPreferenceHelper.setTestVibration(this, isVibrationOn);
        if(isVibrationOn) {
            imgVibrationOn.setSelected(true);
            imgVibrationOff.setSelected(false);
        } else {
            imgVibrationOn.setSelected(false);
            imgVibrationOff.setSelected(true);
        }
    }
}
