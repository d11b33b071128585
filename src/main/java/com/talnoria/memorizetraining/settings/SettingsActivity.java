/*
 * Shows the top-level settings screen, which links to the practice, test, listen and push-alarm
 * settings screens and holds a push on/off switch. initView wires this activity as the click
 * listener for the back image, the four links and the two push images. Each onResume then calls
 * setData, which reads the stored push flag and passes it through changePush. changePush saves the
 * flag through SharedPreferenceHelper, forwards it to GCMBelnoVexManager and selects one of the
 * two push images. initView must run before setData because changePush dereferences the image
 * fields.
 */
package com.talnoria.memorizetraining.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.helper.SharedPreferenceHelper;

import kr.co.belnovex.android.GCMBelnoVexManager;

public class SettingsActivity extends Activity implements View.OnClickListener {

    //VIEWS
    private ImageView imgPushOn, imgPushOff;

    //------------------------------------------------------------
    // OVERRIDE FUNCTIONS
    //------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initView, because findViewById only finds views from the
        // content already inflated.
        setContentView(R.layout.activity_settings);

// INITIAL VIEWS
        initView();
    }

    @Override
    protected void onResume() {
        // Reloading here rather than in onCreate re-applies the stored push flag every time the
        // screen returns to the front, for example after coming back from a sub-screen.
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
        // Clicks from ids not matched below fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;

            case R.id.txtPractice:
                Intent intentPractice = new Intent(this, SettingsPracticeActivity.class);
                startActivity(intentPractice);
                break;

            case R.id.txtTest:
                Intent intentTest = new Intent(this, SettingsTestActivity.class);
                startActivity(intentTest);
                break;

            case R.id.txtListen:
                Intent intentListen = new Intent(this, SettingsListenActivity.class);
                startActivity(intentListen);
                break;

            case R.id.imgPushOn:
                changePush(true);
                break;
            case R.id.imgPushOff:
                changePush(false);
                break;
            case R.id.txtAlarm:
                Intent intentAlarm = new Intent(this, SettingsPushActivity.class);
                startActivity(intentAlarm);
                break;
        }
    }

    private void initView(){
// IMAGE VIEWS
        imgPushOn = (ImageView) findViewById(R.id.imgPushOn);
        imgPushOn.setOnClickListener(this);
        imgPushOff = (ImageView) findViewById(R.id.imgPushOff);
        imgPushOff.setOnClickListener(this);

// OTHERS
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.txtPractice).setOnClickListener(this);
        findViewById(R.id.txtTest).setOnClickListener(this);
        findViewById(R.id.txtListen).setOnClickListener(this);
        findViewById(R.id.txtAlarm).setOnClickListener(this);
    }

    private void setData(){
        changePush(SharedPreferenceHelper.getPush(SettingsActivity.this));
    }

    private void changePush(boolean isPushOn){
        /**
         * Change push settings
         */
        SharedPreferenceHelper.setPush(SettingsActivity.this, isPushOn);
        // Every call, including the one from setData on resume, saves the flag and forwards it to
        // GCMBelnoVexManager again, even when the value has not changed.
        GCMBelnoVexManager.getInstance(this).setPush(isPushOn, null);
        // The selected state of the two images shows which option is active; one is always
        // selected and the other cleared.
        if (isPushOn) {
            imgPushOn.setSelected(true);
            imgPushOff.setSelected(false);
        } else {
            imgPushOn.setSelected(false);
            imgPushOff.setSelected(true);
        }
    }
}
