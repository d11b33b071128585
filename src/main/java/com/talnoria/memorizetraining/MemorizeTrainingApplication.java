/*
 * At process start, rebuilds the weekly reminder alarms from the stored notification rows,
 * registers the device for push, and starts Flurry analytics. setupNotifications first cancels
 * every alarm any stored row could have set. If rows exist, it enables BootReceiver and sets one
 * repeating weekly alarm per selected weekday of each row that is on; with no rows it disables
 * BootReceiver. Each alarm is identified by the request code _id*10000+weekday with an Intent for
 * AlarmBroadcastReceiver. Setup and cancelNotification must build that same pair, or a cancel will
 * not match the alarm.
 */
package com.talnoria.memorizetraining;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.talnoria.alarm.AlarmBroadcastReceiver;
import com.talnoria.alarm.BootReceiver;
import com.talnoria.memorizetraining.data.Notification;
import com.talnoria.memorizetraining.db.DBPool;

import java.util.ArrayList;
import java.util.Calendar;

import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.NetworkUtility;

/**
 * 알림을 설정한다.
 */
public class MemorizeTrainingApplication extends Application {
    /* constants *************************************************************************************/

    private static final int NUM_SECONDS_PER_DAY = 24 * 60 * 60;


    /* overrides *************************************************************************************/

    /**
     * Schedules notifications, registers the push device and starts analytics
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first. Its own try/catch swallows any failure, so push registration and analytics
        // still start after a database or alarm error.
        setupNotifications();

        // The registration result is only logged under the tag "stn"; none of the three callbacks
        // retries or changes any state.
        GCMBelnoVexManager.getInstance( this  ).setDevice( new NetworkUtility.NetworkDataListener() {
            @Override
            public void onError( String code, String errorMessage ) {
                Log.e( "stn", "onError code: " + errorMessage );
            }

            @Override
            public void onComplete( String code, String resultMessage, ArrayList<?> dataList, Integer totalArticleCount, Integer currentPageNo ) {
                Log.v( "stn", "onComplete code: " + code );
            }

            @Override
            public void onCancel() {
                Log.e( "stn", "onCancel" );
            }
        } );

        // init flurry
        FlurryAgent.init( this, Define.FLURRY_API_KEY );
    }


    /* methods ***************************************************************************************/

    /**
     * Unsubscribes repeating notifications
     */
    public void cancelNotification( Notification selected ) {
        // Only weekdays whose bit is set in the row's daysOfWeek are cancelled, so the mask must
        // still be the one the alarms were scheduled with.
        Log.v( "stn", String.format( "canceling repeating notification (%02d:%02d ~)",
                                     selected.getHour(), selected.getMinute() ) );
        AlarmManager alarm = (AlarmManager)getSystemService( ALARM_SERVICE );
        // The flag with value 2^i stands for Calendar weekday i+1: 1 maps to SUNDAY (1) and 64 to
        // SATURDAY (7), matching Calendar.DAY_OF_WEEK in setupNotifications.
        int[] dayFlags = { 1, 2, 4, 8, 16, 32, 64 };
        for( int dayFlag : dayFlags ) {
            if( ( selected.getDaysOfWeek() & dayFlag ) > 0 ) {
                // day
                int weekday = (int)( Math.log( dayFlag ) / Math.log( 2 ) ) + 1;
                Log.v( "stn", "canceling notification for weekday: " + weekday );

                // cancel alarm
                PendingIntent intentToCancel = PendingIntent.getBroadcast( this,
                                                                           ( selected.get_id() * 10000 ) + weekday,
                                                                           new Intent( this,
                                                                                       AlarmBroadcastReceiver.class ),
                                                                           PendingIntent.FLAG_UPDATE_CURRENT );
                // AlarmManager matches a PendingIntent by request code and intent. Id 3 on weekday
                // 2 uses code 30002 and so cancels the alarm setupNotifications set with that same
                // code. The 10000 spacing keeps ids apart, since a weekday never exceeds 7.
                try {
                    alarm.cancel( intentToCancel );
                } catch( Exception e ) {
                    // alarm was not set
                    Log.e( "stn", "notification was not canceled - " + e.toString() );
                }
            }
        }
    }


    /**
     * Sets up all the active notifications
     */
    public void setupNotifications() {
        // Every step is inside one try; an exception, for example from the database, is printed
        // and the remaining cancels and schedules are skipped.
        try {
            // get notifications from database
            ArrayList<Notification>
                    notificationArrayList = DBPool.getInstance( getApplicationContext() )
                                                         .getAllNotifications();

            // unsubscribe existing notifications
            Log.v( "stn", "canceling all notifications..." );
            AlarmManager alarm = (AlarmManager)getSystemService( ALARM_SERVICE );
            // Cancels for every stored row, whether it is on or off. Rows switched off lose their
            // alarms here, and rows that are on get them back in the loop below.
            for( Notification notification : notificationArrayList ) {
                int _id               = notification.get_id();
                int dow               = notification.getDaysOfWeek();
                int[] dayFlags = { 1, 2, 4, 8, 16, 32, 64 };
                for( int dayFlag : dayFlags ) {
                    if( ( dow & dayFlag ) > 0 ) {
                        // day
                        int weekday = (int)( Math.log( dayFlag ) / Math.log( 2 ) ) + 1;

                        // cancel alarm
                        PendingIntent intentToCancel = PendingIntent.getBroadcast( this,
                                                                                   ( _id * 10000 ) +
                                                                                   weekday,
                                                                                   new Intent( this,
                                                                                               AlarmBroadcastReceiver.class ),
                                                                                   PendingIntent.FLAG_UPDATE_CURRENT );
                        try {
                            alarm.cancel( intentToCancel );
                        } catch( Exception e ) {
                            // alarm was not set
                            Log.e( "stn", "notification was not canceled - " + e.toString() );
                        }
                    }
                }
            }

            // schedule notifications
            Log.v( "stn", "setting up notifications..." );

            // Any stored row, even one that is off, keeps BootReceiver enabled; only an empty
            // table disables it.
            if( notificationArrayList.size() > 0 ) {
                // enable boot receiver
                ComponentName receiver = new ComponentName( getApplicationContext(), BootReceiver.class );
                PackageManager pm = getApplicationContext().getPackageManager();
                // DONT_KILL_APP lets the running process survive the component state change.
                pm.setComponentEnabledSetting( receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP );

                for( Notification notification : notificationArrayList ) {
                    // Only rows that are on are scheduled; the cancel pass above already removed
                    // alarms for the rest.
                    if( notification.isOn() ) {
                        int _id               = notification.get_id();
                        int dow               = notification.getDaysOfWeek();
                        int hour              = notification.getHour();
                        int minute            = notification.getMinute();
                        int[] dayFlags = { 1, 2, 4, 8, 16, 32, 64 };
                        for( int dayFlag : dayFlags ) {
                            if( ( dow & dayFlag ) > 0 ) {
                                // alarm time
                                Calendar calendar = Calendar.getInstance();
                                // Starts from today at the row's hour and minute, with seconds and
                                // milliseconds zeroed, then moves forward to the target weekday.
                                calendar.set( Calendar.HOUR_OF_DAY, hour );
                                calendar.set( Calendar.MINUTE, minute );
                                calendar.set( Calendar.SECOND, 0 );
                                calendar.set( Calendar.MILLISECOND, 0 );

                                // day
                                int weekday      = (int)( Math.log( dayFlag ) / Math.log( 2 ) ) + 1;
                                int weekdayToday = calendar.get( Calendar.DAY_OF_WEEK );
                                // Days ahead = ((weekday + 7) - today) % 7, which is always 0 to
                                // 6: a Monday (2) target seen on a Friday (6) gives (9 - 6) % 7 =
                                // 3 days, added as seconds.
                                calendar.add( Calendar.SECOND, ( ( ( weekday + 7 ) - weekdayToday ) % 7 ) * NUM_SECONDS_PER_DAY );
                                // When the target is today and the time has already passed, the
                                // first firing moves on by one week. For example, Wednesday 08:00
                                // seen at Wednesday 09:00 becomes next Wednesday 08:00.
                                if( calendar.compareTo( Calendar.getInstance() ) < 0 ) {
                                    calendar.add( Calendar.SECOND, NUM_SECONDS_PER_DAY * 7 );
                                }
                                Log.v( "stn", String.format(
                                        "scheduling repeating notification for dow: %d (%04d-%02d-%02d %02d:%02d ~)",
                                        weekday, calendar.get( Calendar.YEAR ),
                                        calendar.get( Calendar.MONTH ) + 1,
                                        calendar.get( Calendar.DATE ),
                                        calendar.get( Calendar.HOUR_OF_DAY ),
                                        calendar.get( Calendar.MINUTE ) ) );

                                // set alarm
                                Intent intent = new Intent( getApplicationContext(),
                                                            AlarmBroadcastReceiver.class );
                                // The request code and receiver class match the cancel loop above,
                                // so this call updates or replaces the same slot rather than
                                // adding a second alarm.
                                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                                        this, ( _id * 10000 ) + weekday, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT );
                                // RTC_WAKEUP fires at wall-clock time and wakes the device; the
                                // interval is seven days, so a row set for Monday, Wednesday and
                                // Friday holds three separate weekly alarms.
                                alarm.setRepeating( AlarmManager.RTC_WAKEUP,
                                                    calendar.getTimeInMillis(),
                                                    AlarmManager.INTERVAL_DAY * 7, alarmPendingIntent );
                            }
                        }
                    }
                }
            } else {
                // disable boot receiver
                ComponentName receiver = new ComponentName( getApplicationContext(), BootReceiver.class );
                PackageManager pm = getApplicationContext().getPackageManager();
                pm.setComponentEnabledSetting( receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP );
            }
        } catch( Exception e ) {
            // Failures are only printed; callers get no signal that scheduling stopped part way.
            e.printStackTrace();
        }
    }
}
