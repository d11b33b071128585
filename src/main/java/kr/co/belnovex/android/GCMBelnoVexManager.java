package kr.co.belnovex.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

/**
 * The push library's entry point, one per process. The app key, the secret key and the GCM
 * project id come from the manifest's meta-data.
 */
public class GCMBelnoVexManager {

    public static final String META_APP_KEY = "belnovex.APP_KEY";
    public static final String META_SECRET_KEY = "belnovex.SECRET_KEY";
    public static final String META_PROJECT_ID = "belnovex.GCM_PROJECT_ID";

    private static GCMBelnoVexManager instance;

    private Context context;
    private GCMDeviceRegistration registration;
    private SPUtility util;

    private GCMBelnoVexManager(Context context) {
        this.context = context;
        this.registration = new GCMDeviceRegistration(context);
        this.util = SPUtility.getInstance(context);
    }

    public static synchronized GCMBelnoVexManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GCMBelnoVexManager(context.getApplicationContext());
        }
        return instance;
    }

    /*
     *	device
     */

    /**
     * Without a GCM token yet, asks GCM for one (GCMBasicIntentService.onRegistered stores it) and
     * the registration below reports 901; the next call registers the device.
     */
    public void setDevice(NetworkUtility.NetworkDataListener listener) {
        String projectId = getMetaData(META_PROJECT_ID);
        String token = GCMConstants.getProjectToken(context);
        if (token.equals("") && projectId != null) {
            GCMRegistrar.register(context, projectId);
        }
        registration.initPush(getMetaData(META_APP_KEY), getMetaData(META_SECRET_KEY), projectId, token, true, listener);
    }

    public void setPush(boolean enable, NetworkUtility.NetworkDataListener listener) {
        registration.setPush(getMetaData(META_APP_KEY), getMetaData(META_SECRET_KEY), getMetaData(META_PROJECT_ID), GCMConstants.getProjectToken(context), enable, listener);
    }

    /*
     *	identity
     */

    public void setIdentity(String identity, NetworkUtility.NetworkObjectListener listener) {
        new NetworkUtility(context).setIdentity(getMetaData(META_APP_KEY), getMetaData(META_SECRET_KEY), util.getApplicationPreference("IDX"), identity, listener);
    }

    public void removeIdentity(NetworkUtility.NetworkObjectListener listener) {
        new NetworkUtility(context).removeIdentity(getMetaData(META_APP_KEY), getMetaData(META_SECRET_KEY), util.getApplicationPreference("IDX"), listener);
    }

    /*
     *	message
     */

    /**
     * data.code is a JSON object (PT is the mode); a missing or broken code gives an empty one.
     */
    public JSONObject getReceiveCode(String code) {
        try {
            return new JSONObject(code);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getText(String message) {
        return message == null ? "" : message.trim();
    }

    public void getPushContent(String msgTag, String mode, NetworkUtility.NetworkObjectContentListener listener) {
        new NetworkUtility(context).getPushContent(getMetaData(META_APP_KEY), getMetaData(META_SECRET_KEY), util.getApplicationPreference("IDX"), msgTag, mode, listener);
    }

    public void checkPush(String msgTag, String mode, NetworkUtility.NetworkDataListener listener) {
        new NetworkUtility(context).checkPush(getMetaData(META_APP_KEY), getMetaData(META_SECRET_KEY), util.getApplicationPreference("IDX"), msgTag, mode, listener);
    }

    public boolean existImageURL(String img) {
        return img != null && !img.trim().equals("");
    }

    /**
     * Loads the image of a message's content (its img field).
     */
    public void getAttachedImageURL(JSONObject content, NetworkUtility.NetworkBitmapListener listener) {
        new NetworkUtility(context).getBitmap(content.optString("img"), listener);
    }

    private String getMetaData(String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A value of digits only, as a project id is, comes as a number.
            return metaData == null || metaData.get(name) == null ? null : String.valueOf(metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
