/*
 * Lists the saved notification schedules from DBPool and lets the user switch each one on or off,
 * delete it, or open SettingsPushAddActivity to add or edit one. onResume reloads the list from
 * the database, and onPause asks the application to set up notifications again, so edits made here
 * or on the add screen take effect once this screen is left. One isDeleting flag switches every
 * row between its on/off buttons and a delete button. A long press on any row sets it, and a row
 * tap, the back key or deleting the last item clears it. The adapter reads the activity's list
 * field directly rather than holding its own copy.
 */
package com.talnoria.memorizetraining.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.memorizetraining.MemorizeTrainingApplication;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.data.Notification;
import com.talnoria.memorizetraining.db.DBPool;

import java.util.ArrayList;

public class SettingsPushActivity extends Activity implements View.OnClickListener {
    /**
     * Cap on stored notifications: once the list holds this many (for example 10 entries),
     * addPushItem shows an alert instead of opening the add screen.
     */
    private static final int MAX_NOTIFICATION_ITEM_SIZE = 10;

    private Context context;
    private TextView txtPushEmpty;
    /**
     * setData replaces this list on every resume; the adapter reads the field each time, so it
     * sees the current list rather than the one present when it was built.
     */
    private ArrayList<Notification> notificationArrayList;
    private NotificationListAdapter adapter;

    private DBPool dbPool;

    /**
     * When true, every row shows its delete button instead of the on/off pair; getView checks it
     * on each redraw, so any change must be followed by notifyDataSetChanged.
     */
    private boolean isDeleting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings_push);

        context = this;
        dbPool = DBPool.getInstance(this);
        isDeleting = false;
        notificationArrayList = new ArrayList<Notification>();
        // The adapter is built with no items of its own; its row count and content come from
        // notificationArrayList through the overridden getCount and getView.
        adapter = new NotificationListAdapter(this);

        ListView listView = (ListView) this.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        txtPushEmpty = (TextView) this.findViewById(R.id.txtPushEmpty);

        this.findViewById(R.id.imgBack).setOnClickListener(this);
        this.findViewById(R.id.layoutPushAdd).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up rows that SettingsPushAddActivity added or changed, once it
        // finishes and this screen comes back.
        setData();
    }

    @Override
    protected void onPause() {
        // Once the screen is left, the application is asked to set up notifications again, which
        // applies any toggles, deletions or edits made meanwhile.
        super.onPause();
        ((MemorizeTrainingApplication) this.getApplication()).setupNotifications();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // The back key first leaves delete mode if it is on and redraws the rows with their on/off
        // buttons; only when delete mode is off does it close the screen. Every key ends with
        // false returned.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(isDeleting) {
                    isDeleting = false;
                    adapter.notifyDataSetChanged();
                } else {
                    onBackPressed();
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                this.onBackPressed();
                break;
            case R.id.layoutPushAdd:
                addPushItem();
                break;
        }
    }

    /**
     * Loads every stored notification and redraws the list; the empty-state text shows only when
     * nothing is stored, and INVISIBLE rather than GONE keeps its layout space.
     */
    private void setData() {
        notificationArrayList = dbPool.getAllNotifications();
        adapter.notifyDataSetChanged();
        if(notificationArrayList.size() == 0) {
            txtPushEmpty.setVisibility(View.VISIBLE);
        } else {
            txtPushEmpty.setVisibility(View.INVISIBLE);
        }
    }

    private void addPushItem() {
        // The count comes from the list as last loaded by setData or shortened by deletions here,
        // not from a fresh database query.
        if(notificationArrayList.size() >= MAX_NOTIFICATION_ITEM_SIZE) {
            showAddAlert();
        } else {
            Intent intent = new Intent(this, SettingsPushAddActivity.class);
            // An id of -1 tells SettingsPushAddActivity to create a new notification rather than
            // load an existing one.
            intent.putExtra("noti_id", -1);
            startActivity(intent);
        }
    }

    /**
     * Modal notice that the limit is reached; setCancelable(false) means only the done button
     * closes it.
     */
    public void showAddAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.settings_push_max_message));
        builder.setPositiveButton(
                this.getString(R.string.dialog_done_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Row adapter for notificationArrayList. Each row shows a title based on its position, a time
     * and day summary, and, depending on isDeleting, either the on/off buttons or a delete button.
     * Tapping a row edits that notification, and a long press enters delete mode.
     */
    private class NotificationListAdapter extends ArrayAdapter<Notification> {

        private Context context;
        private ImageView imgOn;
        private ImageView imgOff;

        private LayoutInflater mInflater;

        public NotificationListAdapter(Context context) {
            super(context, R.layout.push_item);
            this.context = context;
            mInflater = (LayoutInflater) SettingsPushActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Overridden because the ArrayAdapter itself holds no items; without it the list would
         * report zero rows.
         */
        public int getCount() {
            return notificationArrayList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when the ListView supplies one, so every text, state and
            // listener below is set again on each call to replace whatever another position left
            // behind.
            if (v == null) {
                v = mInflater.inflate(R.layout.push_item, parent, false);
            }

            TextView txtTitle = (TextView) v.findViewById(R.id.notification_list_title);
            // The title number follows list position, not the database id, so titles shift after a
            // deletion.
            txtTitle.setText(String.format("알림 %d", position + 1));

            Notification notification = notificationArrayList.get(position);
            boolean isOn = notification.isOn();
            int daysOfWeek = notification.getDaysOfWeek();
            int hour = notification.getHour();
            int minute = notification.getMinute();

            StringBuffer timeBuffer = new StringBuffer();
            // hour runs 0–23. From 12 upward the afternoon prefix is used, and hours above 12 drop
            // by 12. So 13:05 shows as 01:05 with the afternoon prefix, 12:30 stays 12:30, and
            // 0:15 shows as 00:15 with the morning prefix.
            timeBuffer.append((hour >= 12) ? "오후" : "오전");
            timeBuffer.append(" ");
            timeBuffer.append(String.format("%02d:%02d", (hour > 12) ? hour - 12 : hour, minute));
            String timeStr = timeBuffer.toString();

            StringBuffer daysBuffer = new StringBuffer();
            ArrayList<String> daysStrs = new ArrayList<String>();
            // daysOfWeek is a bit mask with 0x01 for Sunday through 0x40 for Saturday, matching
            // Calendar.DAY_OF_WEEK minus one as used when saving. Labels are collected in that
            // order, so 0x22 yields Monday then Friday.
            if ((daysOfWeek & 0x01) > 0) daysStrs.add("일");
            if ((daysOfWeek & 0x02) > 0) daysStrs.add("월");
            if ((daysOfWeek & 0x04) > 0) daysStrs.add("화");
            if ((daysOfWeek & 0x08) > 0) daysStrs.add("수");
            if ((daysOfWeek & 0x10) > 0) daysStrs.add("목");
            if ((daysOfWeek & 0x20) > 0) daysStrs.add("금");
            if ((daysOfWeek & 0x40) > 0) daysStrs.add("토");

            // Chosen days are joined with commas and followed by a shared suffix; a mask of 0
            // produces a single fixed word instead.
            if (daysStrs.size() > 0) {
                daysBuffer.append(TextUtils.join(", ", daysStrs));
                daysBuffer.append("요일");
            } else {
                daysBuffer.append("없음");
            }
            String daysStr = daysBuffer.toString();

            TextView txtDayTime = (TextView) v.findViewById(R.id.notification_list_daytime);
            txtDayTime.setText(String.format("%s / %s", timeStr, daysStr));

            imgOn = (ImageView) v.findViewById(R.id.imgOn);
            // The Notification travels on the view's tag, so the click handler acts on the item
            // bound by the latest getView even after the row has been recycled.
            imgOn.setTag(notification);
            imgOn.setSelected(isOn);
            imgOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the flag on both the in-memory object and the database row, then
                    // redraws so the selected states of the on/off images flip.
                    Notification notification = (Notification) v.getTag();
                    notification.setOn(true);
                    dbPool.updateNotification(notification.get_id(), notification.isOn(), notification.getDaysOfWeek(), notification.getHour(), notification.getMinute());
                    NotificationListAdapter.this.notifyDataSetChanged();
                }
            });

            imgOff = (ImageView) v.findViewById(R.id.imgOff);
            imgOff.setTag(notification);
            imgOff.setSelected(!isOn);
            imgOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the on handler, with the flag cleared.
                    Notification notification = (Notification) v.getTag();
                    notification.setOn(false);
                    dbPool.updateNotification(notification.get_id(), notification.isOn(), notification.getDaysOfWeek(), notification.getHour(), notification.getMinute());
                    NotificationListAdapter.this.notifyDataSetChanged();
                }
            });

            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDelete);
            imgDelete.setTag(notification);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Asks for confirmation before deleting; setCancelable(false) keeps the dialog
                    // open until a button is chosen.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setCancelable(false);
                    alert.setTitle(SettingsPushActivity.this.getString(R.string.settings_push_delete_title));
                    alert.setMessage(SettingsPushActivity.this.getString(R.string.settings_push_delete_message));
                    alert.setPositiveButton(
                            SettingsPushActivity.this.getString(R.string.dialog_done_button_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Notification notification = (Notification) v.getTag();
                                    // The item is removed from the in-memory list first, then its
                                    // pending notification is cancelled, its database row deleted
                                    // and the list redrawn. Removing the last item also ends
                                    // delete mode and shows the empty-state text.
                                    notificationArrayList.remove(notification);
                                    dialog.dismiss();
                                    if (notificationArrayList.size() == 0) {
                                        isDeleting = false;
                                        txtPushEmpty.setVisibility(View.VISIBLE);
                                    }
                                    ((MemorizeTrainingApplication) SettingsPushActivity.this.getApplication()).cancelNotification(notification);
                                    dbPool.deleteNotification(notification.get_id());
                                    NotificationListAdapter.this.notifyDataSetChanged();
                                }
                            }
                    );
                    alert.setNegativeButton(
                            SettingsPushActivity.this.getString(R.string.dialog_cancel_button_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    alert.create().show();
                }
            });

            // Delete mode hides the on/off pair with GONE, so the delete button takes their place
            // in the row.
            if (isDeleting) {
                imgDelete.setVisibility(View.VISIBLE);
                imgOn.setVisibility(View.GONE);
                imgOff.setVisibility(View.GONE);
            } else {
                imgDelete.setVisibility(View.GONE);
                imgOn.setVisibility(View.VISIBLE);
                imgOff.setVisibility(View.VISIBLE);
            }

            // The row tag carries the database id, which the tap handler reads back as an Integer.
            v.setTag(notification.get_id());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In delete mode a row tap only leaves that mode; otherwise it opens the edit
                    // screen for this row's id.
                    if(isDeleting) {
                        isDeleting = false;
                        NotificationListAdapter.this.notifyDataSetChanged();
                    } else {
                        int id = (Integer) v.getTag();
                        Intent intent = new Intent(SettingsPushActivity.this, SettingsPushAddActivity.class);
                        intent.putExtra("noti_id", id);
                        startActivity(intent);
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so the normal click does not also
                    // fire.
                    isDeleting = true;
                    NotificationListAdapter.this.notifyDataSetChanged();
                    return true;
                }
            });

            return v;
        }
    }
}
