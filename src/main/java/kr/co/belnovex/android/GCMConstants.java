package kr.co.belnovex.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Keeps the GCM token, the GCM project id and the push app key and secret key in the default
 * SharedPreferences, under names of their own (GCMDeviceRegistration keeps TOKEN and APPKEY apart
 * from these to tell a registered device from a new one).
 */
public class GCMConstants {

    private static final String TAG = "BelnoVex";

    private static final String PROJECT_TOKEN = "GCM_PROJECT_TOKEN";
    private static final String PROJECT_ID = "GCM_PROJECT_ID";
    private static final String PUSH_APP_ID = "GCM_PUSH_APP_ID";
    private static final String PUSH_APP_SECRET_KEY = "GCM_PUSH_APP_SECRET_KEY";

    public static void setProjectToken(Context context, String token) {
        save(context, PROJECT_TOKEN, token);
    }

    public static String getProjectToken(Context context) {
        return load(context, PROJECT_TOKEN);
    }

    public static void setProjectID(Context context, String projectId) {
        save(context, PROJECT_ID, projectId);
    }

    public static String getProjectID(Context context) {
        return load(context, PROJECT_ID);
    }

    public static void setPushAppId(Context context, String appKey) {
        save(context, PUSH_APP_ID, appKey);
    }

    public static String getPushAppId(Context context) {
        return load(context, PUSH_APP_ID);
    }

    public static void setPushAppSecretKey(Context context, String secretKey) {
        save(context, PUSH_APP_SECRET_KEY, secretKey);
    }

    public static String getPushAppSecretKey(Context context) {
        return load(context, PUSH_APP_SECRET_KEY);
    }

    public static void showLog(String message) {
        Log.d(TAG, message);
    }

    private static void save(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    private static String load(Context context, String key) {
        // An absent value reads as an empty string, as GCMDeviceRegistration's reads do.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
