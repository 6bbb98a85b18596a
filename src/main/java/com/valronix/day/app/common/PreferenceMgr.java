/*
 * Reads and writes typed values in one SharedPreferences file named after this class's canonical
 * name. The constants are the key strings that callers pass to put and getValue. Each put writes
 * one key and commits synchronously. Each getValue returns the caller's default when the key is
 * absent or cannot be read as the requested type. The context sits in a static field, so every
 * instance uses the application context from the most recently constructed one.
 */
package com.valronix.day.app.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceMgr {

    /**
     * The stored string, not the constant's name, is the key in the file, and some values differ
     * from their names; changing a value makes data saved under the old string unreachable.
     */
    public static final String PREF_NICKNAME = "PREF_NICKNAME";
    public static final String PREF_RANK_DAILY_POINT = "PREF_RANK_DAILY_POINT";
    public static final String PREF_RANK_WEEK_POINT = "PREF_RANK_WEEK_POINT";
    public static final String PREF_AUTO_LOGIN = "PREF_AUTO_LOGIN";
    public static final String PREF_POINT = "PREF_POINT";
    public static final String PREF_PAYABLE = "PREF_PAYABLE";
    public static final String PREF_LEVEL = "PREF_LEVEL";
    public static final String PREF_PID = "PREF_PID";
    public static final String PREF_PROFILEIMGURL = "PREF_PROFILEEIMGURL";
    public static final String PREF_VIDEOALLOW = "PREF_VIDEOALLOW";
    public static final String PREF_GIFTALLOW = "PREF_GIFTALLOW";
    public static final String PREF_SAVE_DATE = "PREF_SAVE_DATE";
    public static final String PREF_RSAKEY = "PREF_RSAKEY";
    public static final String PREF_AUTHKEY = "PREF_AUTHKEY";
    public static final String PREF_PUSH_KEY = "PREF_PUSH_KEY";
    public static final String PREF_READ_NOTICE = "PREF_READ_NOTICE";
    public static final String PREF_GOOGLE_ACCOUNT = "PREF_GOOGLE_ACCOUNT";
    public static final String PREF_GOOGLE_ADID = "PREF_GOOGLE_ADID";
    public static final String PREF_SEX = "PREF_SEX";
    public static final String PREF_AGE = "PREF_AGE";
    public static final String PREF_LONGITUDE = "PREF_LONGITUDE";
    public static final String PREF_LATITUDE = "PREF_LATITUDE";
    public static final String PREF_BALLOON_POINT = "PREF_BALLOON_POINT";
    public static final String PREF_READY_TIME = "PREF_READY_TIME";
    public static final String PREF_BALLOON_LIST = "PREF_BALLOON_LIST";
    public static final String PREF_CHAT_PRICE = "PREF_CHAT_PRICE";

    public static final String PREF_CHAT_REWARD = "PREF_CHAT_REWARD";
    public static final String PREF_VIDEO_PRICE = "PREF_VIDEO_PRICE";

    public static final String PREF_VIDEO_REWARD = "PREF_VIDEO_REWARD";
    public static final String PREF_MSG_PRICE = "PREF_MSG_PRICE";

    public static final String PREF_MSG_REWARD = "PREF_MSG_REWARD";
    public static final String PREF_PHOTO_PRICE = "PREF_PHOTO_PRICE";
    public static final String PREF_PHOTO_REWARD = "PREF_PHOTO_REWARD";
    public static final String PREF_AUDIO_PRICE = "PREF_AUDIO_PRICE";
    public static final String PREF_AUDIO_REWARD = "PREF_AUDIO_REWARD";
    public static final String PREF_LOCATION = "PREF_LOCATION";
    public static final String PREF_CITY1 = "PREF_CITY1";
    public static final String PREF_CITY2 = "PREF_CITY2";

    public static final String PREF_USER_MSG = "PREF_USER_MSG";

    public static final String PREF_TALK_SAVE = "PREF_TALK_SAVE";

    public static final String PREF_ALLOW_PERMISSION = "PREF_ALLOW_PERMISSION";

    public static final String PREF_RTC_SERVER_INFO = "RTC_SERVER_INFO";

    public static final String PREF_TIME_PAYCALL = "TIME_PAYCALL";

    public static final String PREF_LIVE_LIST_MODE = "LIVE_LIST_MODE";

    /**
     * Taken from the class's fully qualified name, so moving or renaming the class changes the
     * file name, and previously saved values are no longer found.
     */
    private final String PREF_NAME = PreferenceMgr.class.getCanonicalName();
    /**
     * The mode passed to getSharedPreferences by the overloads that take no mode argument; 0 is
     * Context.MODE_PRIVATE.
     */
    private int mMode = 0;
    /**
     * Overwritten by each constructor; holding the application context keeps this static field
     * from referencing an activity.
     */
    private static Context mContext = null;

    public PreferenceMgr(Context ctx){
        mContext = ctx.getApplicationContext();
    }

    /**
     * mode applies to every call on this instance that takes no explicit mode, clearPreference
     * included.
     */
    public PreferenceMgr(Context ctx, int mode){
        mContext = ctx.getApplicationContext();
        this.mMode = mode;
    }

    /**
     * commit writes the change before returning, on the calling thread; its boolean result is
     * ignored.
     */
    public void put(String key, String value){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);

        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Stored with putBoolean, so read it back through the Boolean getValue overload; each getter
     * reads only its own type.
     */
    public void put(String key, Boolean value){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public void put(String key, int value){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);

        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * getString throws ClassCastException when the key holds a non-String value, and the catch
     * turns that into def. For example, after put(k, 5), getValue(k, "x") returns "x".
     */
    public String getValue(String key, String def){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        try {
            return pref.getString(key, def);
        } catch (Exception e){
            return def;
        }
    }

    /**
     * Likewise, after put(k, "5") this returns def rather than 5, because the stored value is a
     * String.
     */
    public int getValue(String key, int def){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        try {
            return pref.getInt(key, def);
        } catch (Exception e){
            return def;
        }
    }

    /**
     * Returns def both for a missing key and for a key stored as another type.
     */
    public Boolean getValue(String key, Boolean def) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        try {
            return pref.getBoolean(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Opens the file with the given mode for this call only and leaves mMode unchanged; the file
     * name is the same, so values are shared with the mode-less overloads.
     */
    public void put(String key, String value,int mode){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);

        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void put(String key, Boolean value,int mode){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public void put(String key, int value,int mode){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);

        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Reads the same file as the mode-less getters; mode only changes how the file is opened, not
     * which values are visible.
     */
    public String getValue(String key, String def,int mode){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);
        try {
            return pref.getString(key, def);
        } catch (Exception e){
            return def;
        }
    }

    public int getValue(String key, int def,int mode){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);
        try {
            return pref.getInt(key, def);
        } catch (Exception e){
            return def;
        }
    }

    public Boolean getValue(String key, Boolean def,int mode) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mode);
        try {
            return pref.getBoolean(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Removes every key in the file, including keys written through the mode overloads, since all
     * calls share PREF_NAME.
     */
    public void clearPreference(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, mMode);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();
    }
}
