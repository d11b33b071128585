package com.talnoria.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnoria.memorizetraining.MemorizeTrainingApplication;

/**
 * Alarms do not survive a reboot: schedules the stored ones again. MemorizeTrainingApplication
 * enables this receiver only while alarms are stored.
 */
public class BootReceiver extends BroadcastReceiver {
    /* overrides *************************************************************************************/

    @Override
    public void onReceive( Context context, Intent intent ) {
        if( Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction() ) ) {
            ( (MemorizeTrainingApplication)context.getApplicationContext() ).setupNotifications();
        }
    }
}
