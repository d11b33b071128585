/*
 * Registers the device with a push server and turns push on or off for it, keeping its state in
 * the default shared preferences. initPush and setPush check four inputs and store them through
 * GCMConstants. Based on the stored TOKEN, APPKEY, IDX and ENABLE values, they then call
 * registerDevice, changeToken or setPushEnabled, or report an error without sending anything. Each
 * request's callback writes the server's result back into the preferences, which later calls read
 * to decide their path. Results reach the caller's listener with a null list and -1 counts, except
 * setPushEnabled, which passes on the server's values.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class GCMDeviceRegistration {

    private Context context;
    private SharedPreferences preference;
    private SPUtility util;

    /**
     * Holds the context, the SPUtility instance and the default preferences that all the other
     * methods here share.
     */
    protected GCMDeviceRegistration(Context context) {
        this.context = context;
        this.util = SPUtility.getInstance(context);
        this.preference = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 핑거푸시 초기 등록/초기 등록 확인시 사용
     *
     * @param appKey
     * @param secretKey
     * @param projectId
     * @param token
     * @param useXML
     * @param listener
     */
    protected void initPush(String appKey, String secretKey, String projectId, String token, boolean useXML, NetworkUtility.NetworkDataListener listener) {
        // Checks run in this order: appKey, secretKey, projectId, then token. The first failure
        // wins, so a blank appKey together with a blank token reports only 904. A value that is
        // empty after trim counts as missing.
        if (appKey != null && !appKey.trim().equals("")) {
            if (secretKey != null && !secretKey.trim().equals("")) {
                if (projectId != null && !projectId.trim().equals("")) {
                    if (token != null && !token.trim().equals("")) {
                        util.createDirectory(this.context);

                        // Values are stored before any request, because registerDevice and changeToken
                        // read them back through GCMConstants.
                        GCMConstants.setProjectToken(this.context, token);
                        GCMConstants.setProjectID(this.context, projectId);
                        GCMConstants.setPushAppId(this.context, appKey);
                        GCMConstants.setPushAppSecretKey(this.context, secretKey);

                        // The vibration setting is reset to GCM_VIB_YES on every successful check.
                        this.saveApplicationPreference("GCM_VIB_RECEIVE", "GCM_VIB_YES");

                        if (useXML) {
                            // The same token and app key as stored means nothing is sent, and 504
                            // goes to the listener. In XML mode the node is still rewritten with
                            // the stored IDX.
                            if (token.equals(this.getApplicationPreference("TOKEN")) && appKey.equals(this.getApplicationPreference("APPKEY"))) {
                                if (listener != null) {
                                    listener.onError("504", "이미 등록된 토큰입니다.");
                                }
                                GCMConstants.showLog("이미 등록된 토큰입니다.");
                                util.setNode(context, appKey, util.getApplicationPreference("IDX"), token);
                            } else if (preference.contains("IDX") && appKey.equals(this.getApplicationPreference("APPKEY")) && !token.equals(this.getApplicationPreference("TOKEN"))) {
                                GCMConstants.showLog("change token");
                                changeToken(useXML, listener);
                            } else if (util.getPackageName(context).equals(util.getFileValue(context, appKey, "PACKAGE", 2)) && appKey.equals(util.getFileValue(context, appKey, "APP", 3))) {
                                GCMConstants.showLog("xml chg");
                                changeToken(useXML, listener);
                            } else {
                                // Anything else, such as a new app key, is a fresh registration.
                                GCMConstants.showLog("set device");
                                registerDevice(useXML, listener);
                            }
                        } else {
                            // Without XML only the preferences are checked, so a device known only
                            // from the file is registered again.
                            if (token.equals(this.getApplicationPreference("TOKEN")) && appKey.equals(this.getApplicationPreference("APPKEY"))) {
                                if (listener != null) {
                                    listener.onError("504", "이미 등록된 토큰입니다.");
                                }
                                GCMConstants.showLog("이미 등록된 토큰입니다.");
                            } else if (preference.contains("IDX") && appKey.equals(this.getApplicationPreference("APPKEY")) && !token.equals(this.getApplicationPreference("TOKEN"))) {
                                GCMConstants.showLog("change token");
                                changeToken(useXML, listener);
                            } else {
                                GCMConstants.showLog("set device");
                                registerDevice(useXML, listener);
                            }
                        }

                    } else {
                        if (listener != null) {
                            listener.onError("901", "Push 토근 정보가 없거나 잘못되었습니다.");
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError("902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.");
                    }
                }
            } else {
                if (listener != null) {
                    listener.onError("903", "AppSecretKey 정보가 없거나 잘못되었습니다.");
                }
            }
        } else {
            if (listener != null) {
                listener.onError("904", "AppKey 정보가 없거나 잘못되었습니다.");
            }
        }
    }

    /**
     * 핑거푸시 등록/해지 할때 사용한다(단말등록이 되어 있어야 해지가 가능함)
     *
     * @param appKey
     * @param secretKey
     * @param projectId
     * @param token
     * @param enable
     * @param listener
     */
    protected void setPush(String appKey, String secretKey, String projectId, String token, boolean enable, NetworkUtility.NetworkDataListener listener) {
        // Uses the same validation order and error codes as initPush.
        if (appKey != null && !appKey.trim().equals("")) {
            if (secretKey != null && !secretKey.trim().equals("")) {
                if (projectId != null && !projectId.trim().equals("")) {
                    if (token != null && !token.trim().equals("")) {

                        GCMConstants.setProjectToken(this.context, token);
                        GCMConstants.setProjectID(this.context, projectId);
                        GCMConstants.setPushAppId(this.context, appKey);
                        GCMConstants.setPushAppSecretKey(this.context, secretKey);

                        this.saveApplicationPreference("GCM_VIB_RECEIVE", "GCM_VIB_YES");

                        GCMConstants.showLog(enable + "");
                        GCMConstants.showLog(getApplicationPreference("ENABLE", false) + "");
                        GCMConstants.showLog(preference.contains("ENABLE") + "");


                        // If ENABLE is stored and equals the requested state, 201 is reported and
                        // nothing is sent. An absent ENABLE always goes on to setPushEnabled.
                        if (preference.contains("ENABLE") && enable == this.getApplicationPreference("ENABLE", false)) {
                            if (listener != null) {
                                listener.onError("201", "이미 등록되어 있습니다.");
                            }
                        } else {
                            this.setPushEnabled(enable, listener);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("901", "Push 토근 정보가 없거나 잘못되었습니다.");
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError("902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.");
                    }
                }
            } else {
                if (listener != null) {
                    listener.onError("903", "AppSecretKey 정보가 없거나 잘못되었습니다.");
                }
            }
        } else {
            if (listener != null) {
                listener.onError("904", "AppKey 정보가 없거나 잘못되었습니다.");
            }
        }
    }

    /**
     * 단말을 최초 핑거푸시에 등록할때 사용한다
     *
     * @param useXML
     * @param listener
     */
    private void registerDevice(boolean useXML, NetworkUtility.NetworkDataListener listener) {
        GCMConstants.showLog("projectId ::: " + GCMConstants.getProjectID(this.context));
        GCMConstants.showLog("token ::: " + GCMConstants.getProjectToken(this.context));
        GCMConstants.showLog("appId ::: " + GCMConstants.getPushAppId(this.context));

        NetworkUtility networkUtility = new NetworkUtility(this.context);
        // Sends the values just stored by initPush or setPush, read back through GCMConstants.
        networkUtility.setDevice(GCMConstants.getPushAppId(this.context), GCMConstants.getPushAppSecretKey(this.context), GCMConstants.getProjectToken(this.context), new NetworkUtility.NetworkDeviceListener() {

            @Override
            public void onError(String strCode, String strMsg) {
                // key_reg becomes false on error and true on an onComplete with a success code.
                saveApplicationPreference("key_reg", false);

                if (listener != null) {
                    listener.onError(strCode, strMsg);
                }
            }

            @Override
            public void onComplete(String strCode, String strMsg, String strIdx) {
                // Only codes 200, 201 and 504 mark the device registered and store the IDX, token
                // and app key.
                if (strCode.equals("200") || strCode.equals("201") || strCode.equals("504")) {
                    saveApplicationPreference("key_reg", true);
                    saveApplicationPreference("IDX", strIdx);
                    saveApplicationPreference("TOKEN", GCMConstants.getProjectToken(context));
                    saveApplicationPreference("APPKEY", GCMConstants.getPushAppId(context));
                    // Clearing ENABLE after a new registration makes the next setPush call reach
                    // setPushEnabled instead of reporting 201.
                    removeApplicationPreference("ENABLE");

                    // The XML node gets the IDX from the server, not one from the preferences.
                    if (useXML) {
                        util.setNode(context, GCMConstants.getPushAppId(context), strIdx, GCMConstants.getProjectToken(context));
                    }
                }

                if (listener != null) {
                    // The listener is called for every server code, including ones that did not
                    // store anything.
                    listener.onComplete(strCode, strMsg, null, -1, -1);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }

            }
        });

    }

    /**
     * 최초 단말등록 이후 단말 토큰 갱신시 사용한다
     *
     * @param useXML
     * @param listener
     */
    private void changeToken(boolean useXML, NetworkUtility.NetworkDataListener listener) {
        GCMConstants.showLog("token ::: " + GCMConstants.getProjectToken(this.context));
        GCMConstants.showLog("appId ::: " + GCMConstants.getPushAppId(this.context));
        GCMConstants.showLog("idx ::: " + this.getApplicationPreference("IDX"));

        // The values are read once into finals, so the preferences get exactly the token and key
        // that were sent, even if GCMConstants changes while the request runs.
        final String strAppKey = GCMConstants.getPushAppId(this.context);
        final String strSecretKey = GCMConstants.getPushAppSecretKey(this.context);
        final String strToken = GCMConstants.getProjectToken(this.context);

        // The file lookup is the default, but Java evaluates it on every call, even when the
        // preferences already hold IDX.
        String strIDX = preference.getString("IDX", this.util.getFileValue(this.context, strAppKey, "IDX", 4));

        Log.e("strAppKey", strAppKey);
        Log.e("strIDX", strIDX);
        Log.e("strToken", strToken);
        NetworkUtility networkUtility = new NetworkUtility(this.context);
        networkUtility.chgDeviceToken(strAppKey, strSecretKey, strToken, strIDX, new NetworkUtility.NetworkDeviceListener() {
            @Override
            public void onError(String strCode, String strMsg) {
                if (listener != null) {
                    listener.onError(strCode, strMsg);
                }
            }

            @Override
            public void onComplete(String strCode, String strMsg, String strIdx) {

                // Unlike registerDevice, 504 does not count as success here. IDX and key_reg are
                // left as they were.
                if (strCode.equals("200") || strCode.equals("201")) {
                    saveApplicationPreference("TOKEN", strToken);
                    saveApplicationPreference("APPKEY", strAppKey);

                    if (useXML) {
                        // The XML node gets the IDX from this response, while the preferences keep
                        // their existing IDX.
                        util.setNode(context, GCMConstants.getPushAppId(context), strIdx, GCMConstants.getProjectToken(context));
                    }
                }

                if (listener != null) {
                    listener.onComplete(strCode, strMsg, null, -1, -1);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * 단말 푸시 해지 및 등록에 사용한다
     *
     * @param enable
     * @param listener
     */
    private void setPushEnabled(final boolean enable, NetworkUtility.NetworkDataListener listener) {

        GCMConstants.showLog("projectId ::: " + GCMConstants.getProjectID(this.context));
        GCMConstants.showLog("token ::: " + GCMConstants.getProjectToken(this.context));
        GCMConstants.showLog("appId ::: " + GCMConstants.getPushAppId(this.context));

        // A device that was never registered (key_reg false or absent) is registered when
        // enabling, always without XML. Disabling it sends nothing and never calls the listener.
        if (!this.getApplicationPreference("key_reg", false)) {
            if (enable) {
                this.registerDevice(false, listener);
            }
        } else {
            NetworkUtility networkUtility = new NetworkUtility(this.context);

            // The device is already registered, so only the enable state is sent with the stored
            // app id, secret and token.
            networkUtility.setBePushApp(GCMConstants.getPushAppId(this.context), GCMConstants.getPushAppSecretKey(this.context), GCMConstants.getProjectToken(this.context), enable, new NetworkUtility.NetworkDataListener() {

                @Override
                public void onError(String strCode, String strMsg) {
                    if (listener != null) {
                        listener.onError(strCode, strMsg);
                    }
                }

                @Override
                public void onComplete(String strCode, String strMsg, ArrayList<?> dataList, Integer totalArticleCount, Integer currentPageNo) {
                    // ENABLE is stored only on 200, so setPush sends the same request again after
                    // any other code.
                    if (strCode.equals("200")) {
                        saveApplicationPreference("ENABLE", enable);
                    }

                    if (listener != null) {
                        listener.onComplete(strCode, strMsg, dataList, totalArticleCount, currentPageNo);
                    }
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
    }

	/*
	 *	application의 데이터를 저장하고 가져오기 위해 사용된다
	 */

    protected final void saveApplicationPreference(String key, Object value) {
        // Does nothing for a null or blank key or a null value. Integer and Boolean keep their
        // types, and every other value is cast to String, which throws ClassCastException for
        // other types. commit writes synchronously before returning.
        if (key == null || key.trim().equals("") || value == null)
            return;

        if (value instanceof Integer)
            preference.edit().putInt(key, (Integer) value).commit();
        else if (value instanceof Boolean)
            preference.edit().putBoolean(key, (Boolean) value).commit();
        else
            preference.edit().putString(key, (String) value).commit();
    }

    protected final String getApplicationPreference(String key) {
        // Returns "" when the key is absent. Because the default is "", callers that compare with
        // equals never meet null here.
        return preference.getString(key, "");
    }

    protected final long getApplicationPreference(String key, long defVal) {
        return preference.getLong(key, defVal);
    }

    protected final boolean getApplicationPreference(String key, boolean defVal) {
        return preference.getBoolean(key, defVal);
    }

    protected final int getApplicationPreference(String key, int defVal) {
        return preference.getInt(key, defVal);
    }

    /**
     * Removes the key synchronously and then logs whether it is still present, which should be
     * false.
     */
    protected final void removeApplicationPreference(String key) {

        preference.edit().remove(key).commit();
        GCMConstants.showLog("saving pref " + preference.contains(key));
    }
}
