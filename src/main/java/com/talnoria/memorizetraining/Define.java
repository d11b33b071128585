/*
 * Shared constants for the app: keys and defaults for stored settings, type codes, limits, display
 * strings and format patterns. Code elsewhere reads them as static fields. Of the users shown
 * here, the application passes FLURRY_API_KEY to analytics, the splash screen uses TIME_MILLIS as
 * its hand-off delay, and the splash screen writes the guest id and name back to preferences when
 * there is no network.
 */
package com.talnoria.memorizetraining;

public class Define {

    // kit
    public static final int    TIME_MILLIS                   = 1000;

    /**
     * Passed to FlurryAgent.init in the application's onCreate, so analytics starts with this key
     * on every launch.
     */
    public static final String FLURRY_API_KEY                = "YOUR_FLURRY_API_KEY";
    public static final String API_KEY_CLIENT_ID             = "YOUR_API_CLIENT_ID";
    public static final String APPSTORE_URL                  = "https://api.vendor.example/redirect/apps/android";
    public static final String DEFAULT_BANNER_URL            = "http://eng.vendor.example/promotion/memorize/practice";
    public static final String PREF_BANNER_KEY               = "banner_list";
    public static final String PREF_USER_ID_KEY              = "user_id";
    public static final String PREF_USER_NAME_KEY            = "user_name";
    public static final String PREF_IS_LOGIN_KEY             = "is_login";
    public static final String PREF_TUTORIAL_OPENED_KEY      = "tutorial_opened";

    public static final String DEFAULT_COURSE_LANGUAGE       = "1";

    /**
     * These type codes are Strings, not ints, so they are compared as text and cannot be mixed
     * with the int TYPE_ constants further down.
     */
    public static final String TYPE_BIG3                     = "FPBI";
    public static final String TYPE_ONE                      = "ONE";
    public static final String TYPE_REFU                     = "REFU";
    public static final String TYPE_FREE                     = "FREE";

    public static final String BIZ_CODE_DEFAULT              = "ENGDANGI";
    public static final String BIZ_NAME_DEFAULT              = "[영단기]";
    public static final String BIZ_NAME_BIG3                 = "[영단기 BIG3]";
    public static final String BIZ_NAME_ONE                  = "[영단기 단과]";
    public static final String BIZ_NAME_REFU                 = "[영단기 환급반]";
    public static final String BIZ_NAME_FREE                 = "[영단기 프리패스]";

    // NOTE: application type
    public static final int    TYPE_PRACTICE                 = 1; // 연습장 하기
    /**
     * Values in each int group start again at 1, so the same number means different things in
     * different groups and is only meaningful next to the setting it is stored under.
     */
    public static final int    TYPE_TEST                     = 2;
    public static final int    TYPE_LISTEN                   = 3; // 듣기 모드

    /**
     * SETTING_LISTEN_PLAY_ITEM_DEFAULT below is 1, the same value as TYPE_PLAY_WORD.
     */
    public static final int    TYPE_PLAY_WORD                = 1; // 단어 반복 듣기
    public static final int    TYPE_PLAY_MEANING             = 2; // 단어 + 의미 반복 듣기

    public static final int    TYPE_TEST1                    = 1;
    public static final int    TYPE_TEST2                    = 2;
    public static final int    TYPE_TEST3                    = 3;
    public static final int    TYPE_TEST4                    = 4;
    /**
     * Equals the number of TYPE_TEST constants above, which run from 1 to 4.
     */
    public static final int    TEST_TYPE_COUNT               = 4;

    /**
     * SETTING_PRACTICE_AUTO_DEFAULT below is 1, the same value as TYPE_AUTO_BOTH.
     */
    public static final int    TYPE_AUTO_BOTH                = 1;
    public static final int    TYPE_AUTO_ENG                 = 2;

    /**
     * SETTING_PRACTICE_FONT_DEFAULT below is 2, the same value as TYPE_FONT_MEDIUM.
     */
    public static final int    TYPE_FONT_SMALL               = 1;
    public static final int    TYPE_FONT_MEDIUM              = 2;
    public static final int    TYPE_FONT_LARGE               = 3;

    // NOTE: common preference keys
    public static final String SETTING_PUSH_KEY                 = "SETTING_PUSH_KEY";
    /**
     * Every setting key string below is identical to its constant's name, which keeps the keys
     * distinct from one another. Each key is followed by its default value.
     */
    public static final boolean SETTING_PUSH_DEFAULT             = true;
    // NOTE: practice setting
    public static final String SETTING_PRACTICE_DELAY_KEY       = "SETTING_PRACTICE_DELAY_KEY";
    /**
     * SETTING_PRACTICE_DELAY_DEFAULT and SETTING_LISTEN_DELAY_DEFAULT are both 1, so practice and
     * listen modes start with the same delay value.
     */
    public static final int    SETTING_PRACTICE_DELAY_DEFAULT   = 1;
    public static final String SETTING_PRACTICE_SOUND_KEY       = "SETTING_PRACTICE_SOUND_KEY";
    public static final boolean SETTING_PRACTICE_SOUND_DEFAULT   = true; // 음원 들리기
    public static final String SETTING_PRACTICE_VOICE_SOUND_KEY = "SETTING_PRACTICE_VOICE_SOUND_KEY";
    public static final boolean SETTING_PRACTICE_VOICE_SOUND_DEFAULT = true; // 음원 들리기
    public static final String SETTING_PRACTICE_EFFECT_KEY      = "SETTING_PRACTICE_EFFECT_KEY";
    public static final boolean SETTING_PRACTICE_EFFECT_DEFAULT  = true; // 정답 효과
    public static final String SETTING_PRACTICE_REPEAT_KEY      = "SETTING_PRACTICE_REPEAT_KEY";
    public static final int    SETTING_PRACTICE_REPEAT_DEFAULT  = 1;
    public static final String SETTING_PRACTICE_FONT_KEY        = "SETTING_PRACTICE_FONT_KEY";
    public static final int    SETTING_PRACTICE_FONT_DEFAULT    = 2; // 1 ~ 3 order (small ~ large)
    public static final String SETTING_PRACTICE_AUTO_KEY        = "SETTING_PRACTICE_AUTO_KEY";
    public static final int    SETTING_PRACTICE_AUTO_DEFAULT    = 1; // both
    // NOTE: test setting
    public static final String SETTING_TEST_SOUND_KEY           = "SETTING_TEST_SOUND_KEY";
    public static final boolean SETTING_TEST_SOUND_DEFAULT       = true; // 효과음 들리기
    public static final String SETTING_TEST_VIBRATION_KEY       = "SETTING_TEST_VIBRATION_KEY";
    public static final boolean SETTING_TEST_VIBRATION_DEFAULT   = true; // 진동 사용
    // NOTE: listen setting
    public static final String SETTING_LISTEN_DELAY_KEY         = "SETTING_LISTEN_DELAY_KEY";
    public static final int    SETTING_LISTEN_DELAY_DEFAULT     = 1;
    public static final String SETTING_LISTEN_PLAY_ITEM_KEY     = "SETTING_LISTEN_PLAY_ITEM_KEY";
    public static final int    SETTING_LISTEN_PLAY_ITEM_DEFAULT = 1;
    public static final String SETTING_LISTEN_REPEAT_KEY        = "SETTING_LISTEN_REPEAT_KEY";
    public static final int    SETTING_LISTEN_REPEAT_DEFAULT    = 1;

    public static final int    TEST_MAX_COUNT                = 20;
    public static final int    TEST_MAX_STAR                 = 10;
    public static final int    TEST_MAX_TIME                 = 5;
    public static final int    AUTH_COUPON_CODE_LENGTH       = 16;

    /**
     * Both values are Strings rather than ints, so a value such as "365+" can fill the %s of
     * FORMAT_ENABLE_DATE below and give "D-365+".
     */
    public static final String ENABLE_DATE_NO_LIMIT          = "365+";
    public static final String ENABLE_LIMIT_DEFAULT          = "0";

    public static final String FONT_NAME                     = "BaskervilleMTStd-SemiBd.otf";

    public static final String DEFAULT_WORD_EXPLAIN_CONTEXT = "";

    public static final String PRIVATE_URL                   = "http://member.vendor.example/member/popup_info/private_agree";

    /**
     * These two flags are "Y"/"N" strings, not booleans, so any comparison against them has to be
     * done as text.
     */
    public static final String DEFAULT_MP3_YN             = "Y";
    public static final String DEFAULT_LECTURE_EXPLAIN_YN = "N";

    public static final int DEFAULT_VOCA_TEXT_SIZE = 1;

    public static final float ALPHA_100         = 1.0f;
    public static final float ALPHA_50         = 0.5f;


    /**
     * %02d pads each number to at least two digits: 3 of 20 prints "03/20". A value of 100 or more
     * prints in full, for example "100/120".
     */
    public static final String FORMAT_PROGRESS_CONTENTS      = "%02d/%02d";
    /**
     * Minutes 5 and seconds 7 print as "05:07". A value above 99 widens its field instead of being
     * cut off.
     */
    public static final String FORMAT_TEST_TIME              = "%02d:%02d";
    public static final String FORMAT_ENABLE_DATE            = "D-%s";

    /**
     * SplashActivity writes these back when the network is unreachable, together with a cleared
     * login flag, before it opens the login screen.
     */
    public static final String PREF_USER_ID_DEFAULT          = "mt_guest";
    public static final String PREF_USER_NAME_DEFAULT        = "guest";
}
