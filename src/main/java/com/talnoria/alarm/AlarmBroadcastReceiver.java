/*
 * When its broadcast arrives, this receiver builds and posts one notification with a fixed title
 * and message. Tapping the notification opens SplashActivity through a back stack made by
 * TaskStackBuilder. Every delivery posts under the same NOTIFICATION_ID, so a later alarm replaces
 * the earlier notification instead of adding a second one.
 */
package com.talnoria.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.talnoria.memorizetraining.R;
import com.talnoria.memorizetraining.SplashActivity;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * The same id goes to notify on every delivery, so repeated alarms update one notification
     * rather than stacking.
     */
    public static final int NOTIFICATION_ID    = 44444;
    public static final String NOTIFICATION_TITLE    = "암기강훈련";
    public static final String NOTIFICATION_MESSAGE    = "강훈련 할 시간입니다!";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_noti).setLargeIcon(bm)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(NOTIFICATION_MESSAGE);

        Intent resultIntent = new Intent(context, SplashActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT, repeated alarms reuse one matching
        // PendingIntent and refresh it instead of creating another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
