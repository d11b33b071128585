/*
 * Stores user data and app settings in Android SharedPreferences through static getter/setter
 * pairs, one pair per setting. Each pair names a key and a default, mostly from Define, and
 * delegates to a generic typed helper. load* returns the stored value or the given default, and
 * save* writes and commits it, returning whether the write succeeded. A getter and setter stay
 * linked only while they pass the same key string and use the same type. Banner data is the one
 * family whose key is built at run time, with a separate entry for each type number.
 */
package com.talnoria.memorizetraining.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnoria.memorizetraining.Define;

// Get and Set Shared preference data
public class SharedPreferenceHelper {

    //--------- UserID ---------------------------------------------------------------------------
    public static String getUserID(Context mContext) {
        // Returns Define.PREF_USER_ID_DEFAULT until setUserID has committed a value.
        return loadString(mContext, Define.PREF_USER_ID_KEY, Define.PREF_USER_ID_DEFAULT);
    }

    public static boolean setUserID(Context mContext, String string) {
        // The boolean result is the commit outcome, so a caller can tell whether the ID actually
        // reached storage.
        return saveString(mContext, Define.PREF_USER_ID_KEY, string);
    }

    //--------- User Name ------------------------------------------------------------------------
    public static String getUserName(Context mContext) {
        return loadString(mContext, Define.PREF_USER_NAME_KEY, Define.PREF_USER_NAME_DEFAULT);
    }

    public static boolean setUserName(Context mContext, String string) {
        return saveString(mContext, Define.PREF_USER_NAME_KEY, string);
    }

    //--------- Is Login -------------------------------------------------------------------------
    public static boolean getIsLogin(Context mContext) {
        // Unlike most settings, the default here is a literal false, so a fresh install reads as
        // logged out.
        return loadBoolean(mContext, Define.PREF_IS_LOGIN_KEY, false);
    }

    public static boolean setIsLogin(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.PREF_IS_LOGIN_KEY, bool);
    }

    //--------- Banner List ---------------------------------------------------------------------
    public static String getBannerJSON(Context mContext, int type) {
        // The type is appended to the key text, so type 3 reads a key made of PREF_BANNER_KEY
        // followed by "3", in its own file. A type never saved yields the empty string, not null.
        return loadString(mContext, Define.PREF_BANNER_KEY + type, "");
    }

    public static boolean setBannerJSON(Context mContext, int type, String bannerJSON) {
        // Replaces the whole JSON string stored for this type; entries for other types are
        // untouched.
        return saveString(mContext, Define.PREF_BANNER_KEY + type, bannerJSON);
    }

    //--------- Setting Push ---------------------------------------------------------------------
    public static boolean getPush(Context mContext) {
        return loadBoolean(mContext, Define.SETTING_PUSH_KEY, Define.SETTING_PUSH_DEFAULT);
    }

    public static boolean setPush(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.SETTING_PUSH_KEY, bool);
    }

    //--------- Setting Tutorial Open ---------------------------------------------------------------------
    public static boolean getTutorialOpened(Context mContext) {
        // Stays false until setTutorialOpened(true) commits, so a fresh install reports the
        // tutorial as not yet opened.
        return loadBoolean(mContext, Define.PREF_TUTORIAL_OPENED_KEY, false);
    }

    public static boolean setTutorialOpened(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.PREF_TUTORIAL_OPENED_KEY, bool);
    }

    //--------- Setting Practice Voice Sound ------------------------------------------------------
    public static boolean getPracticeVoiceSound(Context mContext) {
        return loadBoolean(mContext, Define.SETTING_PRACTICE_VOICE_SOUND_KEY, Define.SETTING_PRACTICE_VOICE_SOUND_DEFAULT);
    }

    public static boolean setPracticeVoiceSound(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.SETTING_PRACTICE_VOICE_SOUND_KEY, bool);
    }

    //--------- Setting Practice Repeat ----------------------------------------------------------
    public static int getPracticeRepeat(Context mContext) {
        // Int settings are written with putInt, so reading the same key through loadBoolean or
        // loadString would throw ClassCastException.
        return loadInt(mContext, Define.SETTING_PRACTICE_REPEAT_KEY, Define.SETTING_PRACTICE_REPEAT_DEFAULT);
    }

    public static boolean setPracticeRepeat(Context mContext, int int_num) {
        // Any int is stored as given; no range is checked at this level.
        return saveInt(mContext, Define.SETTING_PRACTICE_REPEAT_KEY, int_num);
    }

    //--------- Setting Practice Sound ------------------------------------------------------------
    public static boolean getPracticeSound(Context mContext) {
        return loadBoolean(mContext, Define.SETTING_PRACTICE_SOUND_KEY, Define.SETTING_PRACTICE_SOUND_DEFAULT);
    }

    public static boolean setPracticeSound(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.SETTING_PRACTICE_SOUND_KEY, bool);
    }

    //--------- Setting Practice Auto -------------------------------------------------------------
    public static int getPracticeAuto(Context mContext) {
        return loadInt(mContext, Define.SETTING_PRACTICE_AUTO_KEY, Define.SETTING_PRACTICE_AUTO_DEFAULT);
    }

    public static boolean setPracticeAuto(Context mContext, int int_num) {
        return saveInt(mContext, Define.SETTING_PRACTICE_AUTO_KEY, int_num);
    }

    //--------- Setting Practice Delay -----------------------------------------------------------
    public static int getPracticeDelay(Context mContext) {
        return loadInt(mContext, Define.SETTING_PRACTICE_DELAY_KEY, Define.SETTING_PRACTICE_DELAY_DEFAULT);
    }

    public static boolean setPracticeDelay(Context mContext, int int_num) {
        return saveInt(mContext, Define.SETTING_PRACTICE_DELAY_KEY, int_num);
    }

    //--------- Setting Practice Effect ----------------------------------------------------------
    public static boolean getPracticeEffect(Context mContext) {
        return loadBoolean(mContext, Define.SETTING_PRACTICE_EFFECT_KEY, Define.SETTING_PRACTICE_EFFECT_DEFAULT);
    }

    public static boolean setPracticeEffect(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.SETTING_PRACTICE_EFFECT_KEY, bool);
    }

    //--------- Setting Practice Font -------------------------------------------------------------
    public static int getPracticeFont(Context mContext) {
        return loadInt(mContext, Define.SETTING_PRACTICE_FONT_KEY, Define.SETTING_PRACTICE_FONT_DEFAULT);
    }

    public static boolean setPracticeFont(Context mContext, int int_num) {
        return saveInt(mContext, Define.SETTING_PRACTICE_FONT_KEY, int_num);
    }

    //--------- Setting Test Sound ----------------------------------------------------------------
    public static boolean getTestSound(Context mContext) {
        return loadBoolean(mContext, Define.SETTING_TEST_SOUND_KEY, Define.SETTING_TEST_SOUND_DEFAULT);
    }

    public static boolean setTestSound(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.SETTING_TEST_SOUND_KEY, bool);
    }

    //--------- Setting Test Vibration ------------------------------------------------------------
    public static boolean getTestVibration(Context mContext) {
        return loadBoolean(mContext, Define.SETTING_TEST_VIBRATION_KEY, Define.SETTING_TEST_VIBRATION_DEFAULT);
    }

    public static boolean setTestVibration(Context mContext, boolean bool) {
        return saveBoolean(mContext, Define.SETTING_TEST_VIBRATION_KEY, bool);
    }

    //--------- Setting Listen Play item --------------------------------------------------------------
    public static int getListenPlayItem(Context mContext) {
        return loadInt(mContext, Define.SETTING_LISTEN_PLAY_ITEM_KEY, Define.SETTING_LISTEN_PLAY_ITEM_DEFAULT);
    }

    public static boolean setListenPlayItem(Context mContext, int int_num) {
        return saveInt(mContext, Define.SETTING_LISTEN_PLAY_ITEM_KEY, int_num);
    }

    //--------- Setting Listen Repeat ----------------------------------------------------------
    public static int getListenRepeat(Context mContext) {
        return loadInt(mContext, Define.SETTING_LISTEN_REPEAT_KEY, Define.SETTING_LISTEN_REPEAT_DEFAULT);
    }

    public static boolean setListenRepeat(Context mContext, int int_num) {
        return saveInt(mContext, Define.SETTING_LISTEN_REPEAT_KEY, int_num);
    }

    //--------- Setting Listen Delay -----------------------------------------------------------
    public static int getListenDelay(Context mContext) {
        // Stored as a plain int; how it is scaled or interpreted is up to the code that reads it.
        return loadInt(mContext, Define.SETTING_LISTEN_DELAY_KEY, Define.SETTING_LISTEN_DELAY_DEFAULT);
    }

    public static boolean setListenDelay(Context mContext, int int_num) {
        return saveInt(mContext, Define.SETTING_LISTEN_DELAY_KEY, int_num);
    }

    //----------------------------------------------------------- Generic helper methods---------------------------------------
    public static boolean saveInt(Context mContext, String key, int value) {

        // Each key lives in its own preferences file named after the key, opened with MODE_PRIVATE.
        // Renaming a key therefore reads a different file, and the old value is no
        // longer found.
        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);

        // commit writes synchronously on the calling thread and returns false if the write to
        // storage fails. Every setter passes that result back to its caller.
        return edit.commit();

    }

    public static int loadInt(Context mContext, String key, int defaultValue) {

        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Must open the same file name as saveInt, the key itself, or the saved value is never
        // found and the default comes back.
        return pref.getInt(key, defaultValue);

    }

    public static boolean saveFloat(Context mContext, String key, float value) {

        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // The value is kept as a single-precision float, and a float load on the same key must use
        // loadFloat to avoid a type mismatch.
        edit.putFloat(key, value);

        return edit.commit();

    }

    public static float loadFloat(Context mContext, String key, float defaultValue) {

        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);

        // Returns defaultValue when the key's file has no entry yet.
        return pref.getFloat(key, defaultValue);

    }

    public static boolean saveBoolean(Context mContext, String key, boolean value) {

        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);

        return edit.commit();

    }

    public static boolean loadBoolean(Context mContext, String key, boolean defaultValue) {

        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);

        // If the entry stored under this key is not a boolean, getBoolean throws
        // ClassCastException instead of returning the default.
        return pref.getBoolean(key, defaultValue);

    }

    public static boolean saveString(Context mContext, String key, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // putString with a null value removes the entry, so the key then reads back as whatever
        // default the getter supplies.
        edit.putString(key, value);

        return edit.commit();
    }

    public static String loadString(Context mContext, String key, String defaultValue) {
        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Returns defaultValue, which may itself be null, when nothing is stored under the key.
        return pref.getString(key, defaultValue);
    }
}
