/*
 * Drives the alarm settings screens through the running app under Robolectric and checks the
 * outcome in three places: the database, the shadow AlarmManager's scheduled alarms and whether
 * the boot receiver is enabled. Each test reaches the alarm list through openAlarmList and adds
 * alarms through the add screen. Most tests then leave the list by back, after which the weekly
 * alarms are expected to be scheduled. scheduledDays checks that every scheduled alarm is a weekly
 * RTC wake-up at the given time and collects its weekdays. idle() runs the main looper's pending
 * tasks after clicks whose work is posted rather than done at once.
 */
package com.talnoria.memorizetraining.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnoria.alarm.AlarmBroadcastReceiver;
import com.talnoria.alarm.BootReceiver;
import com.talnoria.memorizetraining.AppTestBase;
import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.SplashActivity;
import com.talnoria.memorizetraining.data.Notification;
import com.talnoria.memorizetraining.db.DBPool;
import com.talnoria.memorizetraining.host.AppHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmTest extends AppTestBase {

    /**
     * One week in milliseconds: the repeat interval every scheduled alarm must have, and the
     * furthest ahead a first trigger may lie.
     */
    private static final long WEEK = AlarmManager.INTERVAL_DAY * 7;

    @Test
    public void alarmsAreAddedEditedSwitchedAndDeletedInTheList() throws Exception {
        Activity list = openAlarmList();
        // The empty-state text is VISIBLE while no alarm exists and becomes INVISIBLE, not GONE,
        // once a row is shown.
        assertEquals( View.VISIBLE, list.findViewById( R.id.txtPushEmpty ).getVisibility() );

        list.findViewById( R.id.layoutPushAdd ).performClick();
        Activity add = host.settle();
        assertEquals( "알림 추가", text( add, R.id.txtTitle ) );
        // imgDow2 and imgDow4 read back as Monday and Wednesday in the row text, so imgDowN
        // matches Calendar's weekday N, with Sunday as 1.
        add.findViewById( R.id.imgDow2 ).performClick();
        add.findViewById( R.id.imgDow4 ).performClick();
        setTime( add, 7, 30 );
        save( add, list );
        assertEquals( View.INVISIBLE, list.findViewById( R.id.txtPushEmpty ).getVisibility() );
        // row() always takes the first child of the list; with a single alarm stored, that row is
        // this alarm.
        assertEquals( "알림 1", text( row( list ), R.id.notification_list_title ) );
        assertEquals( "오전 07:30 / 월, 수요일", text( row( list ), R.id.notification_list_daytime ) );
        // A newly added alarm starts switched on, so its on image is the selected one.
        assertTrue( row( list ).findViewById( R.id.imgOn ).isSelected() );

        // the edit screen shows the stored alarm; switched off, Monday only, 21:05
        row( list ).performClick();
        add = host.settle();
        assertEquals( "알림 수정", text( add, R.id.txtTitle ) );
        assertEquals( "오전 07:30", text( add, R.id.notification_time ) );
        assertTrue( add.findViewById( R.id.imgDow2 ).isSelected() && add.findViewById( R.id.imgDow4 ).isSelected() );
        assertFalse( add.findViewById( R.id.imgDow1 ).isSelected() );
        Switch use = (Switch) add.findViewById( R.id.notification_use );
        assertTrue( use.isChecked() );
        // Clicking the switch turns the alarm off, and clicking imgDow4 a second time clears
        // Wednesday, which leaves Monday only.
        use.performClick();
        add.findViewById( R.id.imgDow4 ).performClick();
        setTime( add, 21, 5 );
        // leaving the screen and coming back keeps the edits unsaved so far
        host.returnTo( add );
        save( add, list );
        assertEquals( "오후 09:05 / 월요일", text( row( list ), R.id.notification_list_daytime ) );
        // The saved edit shows as the off image being selected, matching the switch turned off
        // above.
        assertTrue( row( list ).findViewById( R.id.imgOff ).isSelected() );
        // the days of the alarm before the edit no longer ring, and an alarm switched off rings on none
        assertEquals( 0, alarms().size() );

        // Switching the alarm on from the row writes to the database once the looper runs, without
        // opening the edit screen.
        row( list ).findViewById( R.id.imgOn ).performClick();
        idle();
        assertTrue( stored().get( 0 ).isOn() );
        assertTrue( row( list ).findViewById( R.id.imgOn ).isSelected() );

        // performLongClick returns true because the long click is handled. It enters delete mode,
        // where the on image is hidden and a delete image is clicked instead.
        assertTrue( row( list ).performLongClick() );
        idle();
        assertEquals( View.GONE, row( list ).findViewById( R.id.imgOn ).getVisibility() );
        row( list ).findViewById( R.id.imgDelete ).performClick();
        ( (AlertDialog) AppHost.dialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        assertEquals( 0, ( (ListView) list.findViewById( R.id.listView ) ).getChildCount() );
        assertEquals( View.VISIBLE, list.findViewById( R.id.txtPushEmpty ).getVisibility() );
        assertTrue( stored().isEmpty() );

        // with no alarm left, leaving the list schedules none and a reboot has nothing to do
        list.onBackPressed();
        host.settle();
        assertEquals( 0, alarms().size() );
        // With no alarm stored, the boot receiver component is left disabled.
        assertEquals( PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState() );
    }

    @Test
    public void leavingTheListSchedulesWeeklyAlarmsThatRemindAndSurviveAReboot() throws Exception {
        Activity list = openAlarmList();
        addAlarm( list, 7, 30, R.id.imgDow2, R.id.imgDow6 );
        addAlarm( list, 9, 0, R.id.imgDow4 );
        ( (ListView) list.findViewById( R.id.listView ) ).getChildAt( 1 ).findViewById( R.id.imgOff ).performClick();
        list.onBackPressed();
        host.settle();

        // one weekly alarm per chosen weekday of the alarm that is on: Monday and Friday at 07:30
        assertEquals( new TreeSet<>( List.of( Calendar.MONDAY, Calendar.FRIDAY ) ), scheduledDays( 7, 30 ) );

        // the alarm's broadcast posts the reminder, which opens the splash
        AlarmManager manager = (AlarmManager) app().getSystemService( Context.ALARM_SERVICE );
        // fireAlarm delivers the first scheduled alarm's PendingIntent, which reaches the app's
        // alarm broadcast receiver.
        shadowOf( manager ).fireAlarm( alarms().get( 0 ) );
        idle();
        android.app.Notification reminder = shadowOf( (NotificationManager) app().getSystemService( Context.NOTIFICATION_SERVICE ) )
                .getNotification( AlarmBroadcastReceiver.NOTIFICATION_ID );
        assertEquals( "강훈련 할 시간입니다!", reminder.extras.getString( android.app.Notification.EXTRA_TEXT ) );
        // Sending the notification's content intent starts an activity, which the shadow
        // application records as the next started one.
        reminder.contentIntent.send();
        assertEquals( SplashActivity.class.getName(),
                shadowOf( app() ).getNextStartedActivity().getComponent().getClassName() );

        // a reboot drops every alarm; BOOT_COMPLETED has them scheduled again
        while( shadowOf( manager ).getNextScheduledAlarm() != null ) {
        }
        // While an alarm is on, the boot receiver is enabled, so BOOT_COMPLETED reaches it.
        assertEquals( PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState() );
        app().sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
        idle();
        assertEquals( new TreeSet<>( List.of( Calendar.MONDAY, Calendar.FRIDAY ) ), scheduledDays( 7, 30 ) );
    }

    @Test
    public void anAlarmWithoutDaysRingsTodayAndOnceItsTimeHasPassedNextWeek() throws Exception {
        Activity list = openAlarmList();
        // No weekday image is clicked, so the alarm is saved without days.
        addAlarm( list, 0, 0 );
        list.onBackPressed();
        host.settle();

        int today = Calendar.getInstance().get( Calendar.DAY_OF_WEEK );
        // With no day chosen, today is stored as the bit 1 << (DAY_OF_WEEK - 1). For example,
        // Sunday (1) gives 1 and Wednesday (4) gives 1 << 3 = 8.
        assertEquals( 1 << ( today - 1 ), stored().get( 0 ).getDaysOfWeek() );
        assertEquals( new TreeSet<>( List.of( today ) ), scheduledDays( 0, 0 ) );
        // By the time the alarm is scheduled, 00:00 today has passed, so its first trigger is on
        // the same weekday next week: more than six days and at most seven days ahead.
        long ahead = alarms().get( 0 ).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue( ahead > WEEK - AlarmManager.INTERVAL_DAY && ahead <= WEEK );
    }

    @Test
    public void theEleventhAlarmIsRefusedWithTheLimitDialog() throws Exception {
        Activity list = openAlarmList();
        // Nine alarms are written straight to the database, each switched on with day mask 0x02,
        // which is Monday under the mapping above. With the one added through the screen below,
        // ten are stored.
        for( int i = 0; i < 9; i++ ) {
            DBPool.getInstance( list ).addNotification( new Notification( -1, true, 0x02, 8, i ) );
        }
        // The list is brought back to the front before the tenth alarm is added through the add
        // screen.
        host.returnTo( list );
        addAlarm( list, 8, 30, R.id.imgDow3 );
        assertEquals( 10, stored().size() );

        list.findViewById( R.id.layoutPushAdd ).performClick();
        host.settle();
        // At ten stored alarms, the add click opens no new screen; the list stays on top and shows
        // the limit dialog.
        assertEquals( list, host.top() );
        AlertDialog limit = (AlertDialog) AppHost.dialog();
        // The limit message is looked for among the texts AppHost finds shown over the list.
        assertTrue( AppHost.texts( list ).contains( "학습 알림은 최대 10개까지 등록할 수 있습니다." ) );
        limit.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        // The positive button only dismisses the dialog; the count stays at ten.
        assertNull( AppHost.dialog() );
        assertEquals( 10, stored().size() );
    }

    /* helpers ***************************************************************************************/

    /** From the app's start as a guest: main screen, drawer's settings, alarm settings. */
    private Activity openAlarmList() throws Exception {
        startApp().findViewById( R.id.imgGuest ).performClick();
        host.settle().findViewById( R.id.btnSetting ).performClick();
        host.settle().findViewById( R.id.txtAlarm ).performClick();
        Activity list = host.settle();
        assertEquals( SettingsPushActivity.class, list.getClass() );
        return list;
    }

    /**
     * Each value in days is the view id of a weekday image and is clicked once, so passing no ids
     * leaves the alarm without days.
     */
    private void addAlarm( Activity list, int hour, int minute, int... days ) throws Exception {
        list.findViewById( R.id.layoutPushAdd ).performClick();
        Activity add = host.settle();
        for( int day : days ) {
            add.findViewById( day ).performClick();
        }
        setTime( add, hour, minute );
        save( add, list );
    }

    /**
     * The hour is 0–23: setting 21 is shown on the list as 09:05 with the afternoon marker.
     */
    private static void setTime( Activity add, int hour, int minute ) {
        TimePicker picker = (TimePicker) add.findViewById( R.id.notification_time_picker );
        picker.setCurrentHour( hour );
        picker.setCurrentMinute( minute );
    }

    /** Saves on the add screen, which closes, and comes back to the list. */
    private void save( Activity add, Activity list ) throws Exception {
        add.findViewById( R.id.txtSave ).performClick();
        host.settle();
        // Saving must close the add screen; it is checked to be destroyed, not just hidden behind
        // the list.
        assertTrue( add.isDestroyed() );
        // The list is brought back and the looper idled, so its rows reflect the saved alarm
        // before the caller reads them.
        host.returnTo( list );
        idle();
    }

    private static View row( Activity list ) {
        return ( (ListView) list.findViewById( R.id.listView ) ).getChildAt( 0 );
    }

    private static String text( Object from, int id ) {
        // Accepts either an Activity or a View, because list rows are views and not activities.
        View view = from instanceof Activity ? ( (Activity) from ).findViewById( id ) : ( (View) from ).findViewById( id );
        return ( (TextView) view ).getText().toString();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads every stored alarm afresh on each call, so it reflects changes the screens made just
     * before.
     */
    private static ArrayList<Notification> stored() {
        return DBPool.getInstance( app() ).getAllNotifications();
    }

    /**
     * Returns the shadow AlarmManager's current list, which the reboot drain above empties.
     */
    private static List<ScheduledAlarm> alarms() {
        return shadowOf( (AlarmManager) app().getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms();
    }

    /** The weekdays of the scheduled alarms, each checked to be a weekly RTC wake-up within a week at hour:minute. */
    private static TreeSet<Integer> scheduledDays( int hour, int minute ) {
        TreeSet<Integer> days = new TreeSet<>();
        for( ScheduledAlarm alarm : alarms() ) {
            assertEquals( AlarmManager.RTC_WAKEUP, alarm.getType() );
            assertEquals( WEEK, alarm.getIntervalMs() );
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            // A trigger may lie up to an hour in the past, and none may lie more than a week
            // ahead.
            assertTrue( ahead > -AlarmManager.INTERVAL_HOUR && ahead <= WEEK );
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis( alarm.getTriggerAtMs() );
            assertEquals( hour * 60 + minute, at.get( Calendar.HOUR_OF_DAY ) * 60 + at.get( Calendar.MINUTE ) );
            // add returns false for a weekday already collected, so two alarms on the same weekday
            // at this time fail the test.
            assertTrue( days.add( at.get( Calendar.DAY_OF_WEEK ) ) );
        }
        return days;
    }

    private static int bootReceiverState() {
        // The tests expect DISABLED when no alarm is left and ENABLED while an alarm is on.
        return app().getPackageManager().getComponentEnabledSetting( new ComponentName( app(), BootReceiver.class ) );
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, without moving its clock forward.
        shadowOf( Looper.getMainLooper() ).idle();
    }
}
