/*
 * Edit form for one notification, with an on/off switch, seven day toggles and a time picker.
 * refresh() fills the form from the stored row for noti_id or from defaults, and save() writes it
 * back. A noti_id of -1, which is also the default when the extra is absent, means add mode, and a
 * positive id means edit mode. The mode sets both the title and whether save updates a row or adds
 * one. Saving finishes the activity, which returns to the list screen, and that screen reloads in
 * onResume.
 */
package com.talnoria.memorizetraining.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnoria.memorizetraining.MemorizeTrainingApplication;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.Notification;
import com.talnoria.memorizetraining.db.DBPool;

import java.util.Calendar;

public class SettingsPushAddActivity extends Activity implements View.OnClickListener{
    private DBPool dbPool;
    /**
     * Id from the intent: -1 for a new notification, positive for an existing row.
     */
    private int notiId;
    private ImageView imgDow1;
    private ImageView imgDow2;
    private ImageView imgDow3;
    private ImageView imgDow4;
    private ImageView imgDow5;
    private ImageView imgDow6;
    private ImageView imgDow7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings_push_add);

        dbPool = DBPool.getInstance(this);
        notiId = this.getIntent().getIntExtra("noti_id", -1);

        if(notiId == -1) {
            ((TextView) this.findViewById(R.id.txtTitle)).setText(this.getString(R.string.settings_push_add_title));
        } else {
            ((TextView) this.findViewById(R.id.txtTitle)).setText(this.getString(R.string.settings_push_modify_title));
        }

        // Each day toggle keeps its state only in the view's selected flag, and save reads these
        // flags back into a bit mask.
        imgDow1 = (ImageView) this.findViewById(R.id.imgDow1);
        imgDow1.setOnClickListener(this);
        imgDow2 = (ImageView) this.findViewById(R.id.imgDow2);
        imgDow2.setOnClickListener(this);
        imgDow3 = (ImageView) this.findViewById(R.id.imgDow3);
        imgDow3.setOnClickListener(this);
        imgDow4 = (ImageView) this.findViewById(R.id.imgDow4);
        imgDow4.setOnClickListener(this);
        imgDow5 = (ImageView) this.findViewById(R.id.imgDow5);
        imgDow5.setOnClickListener(this);
        imgDow6 = (ImageView) this.findViewById(R.id.imgDow6);
        imgDow6.setOnClickListener(this);
        imgDow7 = (ImageView) this.findViewById(R.id.imgDow7);
        imgDow7.setOnClickListener(this);

        ((TimePicker) this.findViewById(R.id.notification_time_picker)).setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Keeps the text label in step with the picker each time the user changes the
                // time.
                refreshTimeLabel();
            }
        });

        ((TimePicker) this.findViewById(R.id.notification_time_picker)).setIs24HourView(false);

        this.findViewById(R.id.imgBack).setOnClickListener(this);
        this.findViewById(R.id.txtSave).setOnClickListener(this);
        // Must run after the day views are looked up, because it sets their selected state.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
            case R.id.txtSave:
                save();
                break;
            // Each day button only toggles its own selected state; nothing is stored until txtSave
            // is tapped.
            case R.id.imgDow1:
                imgDow1.setSelected(!imgDow1.isSelected());
                break;
            case R.id.imgDow2:
                imgDow2.setSelected(!imgDow2.isSelected());
                break;
            case R.id.imgDow3:
                imgDow3.setSelected(!imgDow3.isSelected());
                break;
            case R.id.imgDow4:
                imgDow4.setSelected(!imgDow4.isSelected());
                break;
            case R.id.imgDow5:
                imgDow5.setSelected(!imgDow5.isSelected());
                break;
            case R.id.imgDow6:
                imgDow6.setSelected(!imgDow6.isSelected());
                break;
            case R.id.imgDow7:
                imgDow7.setSelected(!imgDow7.isSelected());
                break;
        }
    }

    private void save() {
        boolean isOn = ((Switch) this.findViewById(R.id.notification_use)).isChecked();
        // Bits run from 0x01 for imgDow1 to 0x40 for imgDow7, the same order the list screen uses
        // to read Sunday through Saturday.
        int daysOfWeek = 0x00;
        if(imgDow1.isSelected()) daysOfWeek |= 0x01;
        if(imgDow2.isSelected()) daysOfWeek |= 0x02;
        if(imgDow3.isSelected()) daysOfWeek |= 0x04;
        if(imgDow4.isSelected()) daysOfWeek |= 0x08;
        if(imgDow5.isSelected()) daysOfWeek |= 0x10;
        if(imgDow6.isSelected()) daysOfWeek |= 0x20;
        if(imgDow7.isSelected()) daysOfWeek |= 0x40;
        // With no day chosen, today's bit is used. Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7,
        // so on a Wednesday (4) this sets 2^3 = 0x08.
        if(daysOfWeek == 0x00) daysOfWeek |= (int) Math.pow(2, (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1));
        TimePicker timePicker = (TimePicker) this.findViewById(R.id.notification_time_picker);
        // The picker returns 0–23 here even though it shows a 12-hour view.
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        // For an existing row, the notification scheduled from its stored values is cancelled
        // before the update overwrites them; the list screen's onPause later asks the application
        // to set notifications up again.
        if(notiId > 0) {
            ((MemorizeTrainingApplication) this.getApplication()).cancelNotification(dbPool.getNotification(notiId));
            dbPool.updateNotification(notiId, isOn, daysOfWeek, hour, minute);
        } else {
            // New rows are passed to the database with an id of -1.
            dbPool.addNotification(new Notification(-1, isOn, daysOfWeek, hour, minute));
        }
        this.finish();
    }

    private void refresh() {
        // Defaults for a new notification: switched on, no days chosen, and the current time of
        // day.
        boolean isOn = true;
        int daysOfWeek = 0x00;
        int hour = 0;
        int minute = 0;

        // This runs once, when the screen is made, so unsaved changes to days, time or the switch
        // stay while the user is away from the screen.
        if(notiId > 0) {
            Notification notification = dbPool.getNotification(notiId);
            isOn = notification.isOn();
            daysOfWeek = notification.getDaysOfWeek();
            hour = notification.getHour();
            minute = notification.getMinute();
        } else {
            Calendar cal = Calendar.getInstance();
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }
        ((Switch) this.findViewById(R.id.notification_use)).setChecked(isOn);
        // Unpacks the stored mask into the seven toggles using the same bit order that save uses.
        imgDow1.setSelected((daysOfWeek&0x01) > 0);
        imgDow2.setSelected((daysOfWeek&0x02) > 0);
        imgDow3.setSelected((daysOfWeek&0x04) > 0);
        imgDow4.setSelected((daysOfWeek&0x08) > 0);
        imgDow5.setSelected((daysOfWeek&0x10) > 0);
        imgDow6.setSelected((daysOfWeek&0x20) > 0);
        imgDow7.setSelected((daysOfWeek&0x40) > 0);
        TimePicker timePicker = (TimePicker) this.findViewById(R.id.notification_time_picker);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        refreshTimeLabel();
    }

    /**
     * Formats the picker's 24-hour value as a 12-hour label with a morning or afternoon prefix, by
     * the same rule as the list rows: 13:05 becomes 01:05 in the afternoon, and 0:15 becomes 00:15
     * in the morning.
     */
    private void refreshTimeLabel() {
        TimePicker timePicker = (TimePicker) this.findViewById(R.id.notification_time_picker);
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        TextView txtTime = (TextView) this.findViewById(R.id.notification_time);
        txtTime.setText(String.format("%s %02d:%02d", (hour >= 12) ? "오후" : "오전", (hour > 12) ? hour - 12 : hour , minute));
    }
}
