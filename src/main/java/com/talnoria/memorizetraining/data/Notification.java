/*
 * Stores one notification schedule: an id, an on/off state, a days-of-week int, an hour and a
 * minute. Only the on/off state can change after construction, through setOn. The other values are
 * kept as given, with no range checks.
 */
package com.talnoria.memorizetraining.data;

public class Notification {
    private int _id;
    private boolean isOn;
    private int daysOfWeek;
    private int hour;
    private int minute;

    public Notification(int _id, boolean isOn, int daysOfWeek, int hour, int minute) {
        this._id = _id;
        this.isOn = isOn;
        this.daysOfWeek = daysOfWeek;
        this.hour = hour;
        this.minute = minute;
    }

    public int get_id() {
        return _id;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public int getDaysOfWeek() {
        return daysOfWeek;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
