// Stand-in for Flurry's analytics SDK (not served): logs the calls on this device and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.v(TAG, "init " + apiKey);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.v(TAG, "logEvent " + eventId + " " + parameters);
    }

    public static void setUserId(String userId) {
        Log.v(TAG, "setUserId " + userId);
    }
}
