/*
 * Receives GCM messages and sends each one on to a listener, except one whose "data.msgTag" equals
 * the tag of the previous message it forwarded. The other service callbacks do nothing.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;

public class BelnoVexIntentService extends GCMBaseIntentService {

    /**
     * Static, so one tag is shared by every instance of the service in the process.
     */
    private static String lastMsgTag = "";

    @Override
    protected void onError(Context context, String message) { }

    /**
     * A message is dropped when its tag matches the last forwarded one; the tag is stored before
     * the listener runs.
     */
    protected void onMessage(Context context, Intent intent, onMessageListener listener){
        if(intent != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")
                && !TextUtils.equals(lastMsgTag, intent.getStringExtra("data.msgTag"))) {
            lastMsgTag = intent.getStringExtra("data.msgTag");
            listener.onMessage(context, intent);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {}

    @Override
    protected void onRegistered(Context context, String message) { }

    @Override
    protected void onUnregistered(Context context, String message) { }

    protected interface onMessageListener {
        public void onMessage(Context context, Intent intent);
    }
}
