/*
 * Holds the app-wide state of the process. At start-up it installs a crash handler and builds the
 * PreferenceMgr that every static getter and setter below goes through. Each setter writes one
 * preference key, in many cases running the value through EncryptMgr.encrypt first, and the
 * matching getter reads the same key and decrypts it, so a key must be written and read with the
 * same choice of encryption. Getters supply a fallback when the key is missing, and some also
 * replace an empty decrypted result with a fixed value. Because mPref is assigned only in
 * onCreate, the static accessors work only after the Application has been created.
 */
package com.valronix.day.cam;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.common.PreferenceMgr;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyApplication extends Application {


  public static long mLastTalkTime;
  public static long mLastVchatTime;

  /**
   * Shared by all static accessors; it stays null until onCreate runs.
   */
  private static PreferenceMgr mPref = null;

  /**
   * The default handler that was in place before this app installed its own, kept so that crashes
   * can still be passed on to it.
   */
  private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

  public void onCreate() {
    // Catch uncaughtException
    mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerApplication());

    // Built here because PreferenceMgr needs a Context, and the application context exists only
    // once the Application is created.
    mPref = new PreferenceMgr(getApplicationContext());
    super.onCreate();
  }

  /**
   * Walks the cause chain with getCause until it reaches null, printing each throwable's trace
   * into the same StringWriter, and returns the combined text; a null argument skips the loop and
   * yields an empty string.
   */
  private String getStackTrace(Throwable throwable) {
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    while (throwable != null) {
      throwable.printStackTrace(printWriter);
      throwable = throwable.getCause();
    }
    String stacktrace = writer.toString();

    printWriter.close();
    return stacktrace;
  }

  /**
   * An inner class, so it can reach the enclosing Application's context and the saved previous
   * handler.
   */
  class UncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {
    public UncaughtExceptionHandlerApplication() {
    }

    /**
     * Logs the trace, then hands it to HttpService.sendCrashLog with the device-based user ID and
     * a callback that ignores the reply, and finally passes the crash to the earlier handler so
     * that handler still sees it.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
      Log.e("uncaughtException", getStackTrace(ex));

      HttpService service = new HttpService(getApplicationContext());
      service.sendCrashLog(GetUserID(getApplicationContext()), getStackTrace(ex),
          new CustomCallback() {
            @Override public void onResponseResult(boolean isOK, String jsonString) {
            }
          });

      mUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
  }

  /**
   * SetAuthKey stores this value encrypted, so it is decrypted on every read.
   */
  public static String GetAuthKey() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_AUTHKEY", ""));
  }

  /**
   * Called from the token-refresh service; because the method is synchronized on the class,
   * concurrent refreshes write one at a time. The read in GetUserPushKey uses the same
   * Context.MODE_MULTI_PROCESS flag.
   */
  public static synchronized void SetUserPushKey(String fcmKey) {
    mPref.put("PREF_PUSH_KEY", EncryptMgr.encrypt(fcmKey), Context.MODE_MULTI_PROCESS);
  }

  public static String GetUserPushKey() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_PUSH_KEY", "", Context.MODE_MULTI_PROCESS));
  }

  public static void SetAuthKey(String key) {
    mPref.put("PREF_AUTHKEY", EncryptMgr.encrypt(key));
  }

  /**
   * Built from a fixed prefix and the device UUID from Utils, with no stored preference involved,
   * so it does not depend on mPref and can be called from the crash handler.
   */
  public static String GetUserID(Context context) {
    return "newevecam" + Utils.getDeviceUUID(context);
  }

  public static void setAllowPermission() {
    mPref.put("PREF_ALLOW_PERMISSION", true);
  }

  public static void setAutoLogin(boolean enable) {
    mPref.put("PREF_AUTO_LOGIN", enable);
  }

  public static void setUserNickName(String name) {
    mPref.put("PREF_NICKNAME", name);
  }

  public static void setUserMsg(String msg) {
    mPref.put("PREF_USER_MSG", msg);
  }

  /**
   * From age through video permission, each setter encrypts the value and the matching getters
   * decrypt it; the nickname and message above and the peer ID below are stored as given.
   */
  public static void setUserAge(String age) {
    mPref.put("PREF_AGE", EncryptMgr.encrypt(age));
  }

  public static void setUserLevel(String level) {
    mPref.put("PREF_LEVEL", EncryptMgr.encrypt(level));
  }

  public static void setUserLocation(String location) {
    mPref.put("PREF_LOCATION", EncryptMgr.encrypt(location));
  }

  public static void setUserLatitude(String latitude) {
    mPref.put("PREF_LATITUDE", EncryptMgr.encrypt(latitude));
  }

  public static void setUserLongitude(String longitude) {
    mPref.put("PREF_LONGITUDE", EncryptMgr.encrypt(longitude));
  }

  public static void setUserPoint(String point) {
    mPref.put("PREF_POINT", EncryptMgr.encrypt(point));
  }

  public static void setUserSex(String sex) {
    mPref.put("PREF_SEX", EncryptMgr.encrypt(sex));
  }

  public static void setPayable(String payable) {
    mPref.put("PREF_PAYABLE", EncryptMgr.encrypt(payable));
  }

  public static void setUserProfileImgUrl(String imgUrl) {
    mPref.put("PREF_PROFILEEIMGURL", EncryptMgr.encrypt(imgUrl));
  }

  public static void setUserGiftAllow(String allow) {
    mPref.put("PREF_GIFTALLOW", EncryptMgr.encrypt(allow));
  }

  public static void setUserVideoAllow(String allow) {
    mPref.put("PREF_VIDEOALLOW", EncryptMgr.encrypt(allow));
  }

  public static void setPeerID(String pid) {
    mPref.put("PREF_PID", pid);
  }

  public static boolean getAllowPermission() {
    return mPref.getValue("PREF_ALLOW_PERMISSION", false);
  }

  public static boolean getAutoLogin() {
    return mPref.getValue("PREF_AUTO_LOGIN", false);
  }

  public static String getPeerID() {
    return mPref.getValue("PREF_PID", "");
  }

  /**
   * Decrypts the stored point. When nothing is stored, or decryption yields an empty or null
   * string, TextUtils.isEmpty catches it and "0" is returned.
   */
  public static String getUserPoint() {
    String point = EncryptMgr.decrypt(mPref.getValue("PREF_POINT", ""));

    if (TextUtils.isEmpty(point)) {
      point = "0";
    }
    return point;
  }

  public static String getUserProfileImgUrl() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_PROFILEEIMGURL", "", Context.MODE_MULTI_PROCESS));
  }

  public static String getUserNickName() {
    return mPref.getValue("PREF_NICKNAME", "");
  }

  public static String getUserMsg() {
    return mPref.getValue("PREF_USER_MSG", "");
  }

  /**
   * As with points, an empty or null decrypted value falls back, here to "m".
   */
  public static String getUserSex() {
    String sex = EncryptMgr.decrypt(mPref.getValue("PREF_SEX", ""));

    if (TextUtils.isEmpty(sex)) {
      sex = "m";
    }
    return sex;
  }

  public static String getUserAge() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_AGE", ""));
  }

  /**
   * An empty or null decrypted level becomes "1".
   */
  public static String getUserLevel() {
    String level = EncryptMgr.decrypt(mPref.getValue("PREF_LEVEL", ""));

    if (TextUtils.isEmpty(level)) {
      level = "1";
    }
    return level;
  }

  public static String getUserLocation() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_LOCATION", ""));
  }

  public static String getUserCity1() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_CITY1", ""));
  }

  public static String getUserCity2() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_CITY2", ""));
  }

  public static String getUserLongitude() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_LONGITUDE", ""));
  }

  public static String getUserLatitude() {
    return EncryptMgr.decrypt(mPref.getValue("PREF_LATITUDE", ""));
  }

  /**
   * An empty or null decrypted value becomes "y".
   */
  public static String getUserVideoAllow() {
    String videoAllow = EncryptMgr.decrypt(mPref.getValue("PREF_VIDEOALLOW", ""));

    if (TextUtils.isEmpty(videoAllow)) {
      videoAllow = "y";
    }
    return videoAllow;
  }

  /**
   * Stored in plain text, like the server-supplied settings that follow; the exception is the RTC
   * server info, which is encrypted.
   */
  public static void setRsaKey(String key) {
    mPref.put("PREF_RSAKEY", key);
  }

  public static String getRsaKey() {
    return mPref.getValue("PREF_RSAKEY", "");
  }

  public static void setWaitingTime(String time) {
    mPref.put("PREF_READY_TIME", time);
  }

  public static String getWaitingTime() {
    return mPref.getValue("PREF_READY_TIME", "10");
  }

  public static void setRankWeekPoint(String point) {
    mPref.put("PREF_RANK_WEEK_POINT", point);
  }

  /**
   * The default holds three colon-separated numbers; a stored value replaces the whole string.
   */
  public static String getRankWeekPoint() {
    return mPref.getValue("PREF_RANK_WEEK_POINT", "30000:20000:10000");
  }

  public static void setRankDailyPoint(String point) {
    mPref.put("PREF_RANK_DAILY_POINT", point);
  }

  public static String getRankDailyPoint() {
    return mPref.getValue("PREF_RANK_DAILY_POINT", "10000:5000:3000");
  }

  public static void setBalloonList(String list) {
    mPref.put("PREF_BALLOON_LIST", list);
  }

  /**
   * The default is a colon-separated list of six entries; a stored value replaces it whole.
   */
  public static String getBalloonList() {
    return mPref.getValue("PREF_BALLOON_LIST", "1:2:3:4:5:6");
  }

  public static void setBalloonPoint(String point) {
    mPref.put("PREF_BALLOON_POINT", point);
  }

  public static String getBalloonPoint() {
    return mPref.getValue("PREF_BALLOON_POINT", "1000:300");
  }

  public static void setRtcServerInfo(String serverInfo) {
    mPref.put("RTC_SERVER_INFO", EncryptMgr.encrypt(serverInfo));
  }

  /**
   * Returns "" directly when nothing is stored, so decrypt is only ever called on a non-empty
   * string.
   */
  public static String getRtcServerInfo() {
    String info = mPref.getValue("RTC_SERVER_INFO", "");
    if (info.length() < 1) return "";

    return EncryptMgr.decrypt(info);
  }

  public static void setTimePayCall(int time) {
    mPref.put("TIME_PAYCALL", time);
  }

  /**
   * Stored as an int, so it is read through the int overload of getValue; the default is 5.
   */
  public static int getTimePayCall() {
    return mPref.getValue("TIME_PAYCALL", 5);
  }

  public static void setLiveListMode(int value) {
    mPref.put("LIVE_LIST_MODE", value);
  }

  public static void setTalkSave(String talkSave) {
    mPref.put("PREF_TALK_SAVE", talkSave);
  }

  public static String getTalkSave() {
    return mPref.getValue("PREF_TALK_SAVE", "");
  }

  public static void setVideoPrice(String price) {
    mPref.put("PREF_VIDEO_PRICE", price);
  }

  public static void setAudioPrice(String price) {
    mPref.put("PREF_AUDIO_PRICE", price);
  }

  public static void setChatPrice(String price) {
    mPref.put("PREF_CHAT_PRICE", price);
  }

  public static void setPhotoPrice(String price) {
    mPref.put("PREF_PHOTO_PRICE", price);
  }

  public static void setMsgPrice(String price) {
    mPref.put("PREF_MSG_PRICE", price);
  }

  /**
   * Prices and rewards are kept as plain strings, and each getter supplies its own default when
   * the key is missing.
   */
  public static String getVideoPrice() {
    return mPref.getValue("PREF_VIDEO_PRICE", "900");
  }

  public static String getAudioPrice() {
    return mPref.getValue("PREF_AUDIO_PRICE", "600");
  }

  public static String getChatPrice() {
    return mPref.getValue("PREF_CHAT_PRICE", "100");
  }

  public static String getPhotoPrice() {
    return mPref.getValue("PREF_PHOTO_PRICE", "200");
  }

  public static String getMsgPrice() {
    return mPref.getValue("PREF_MSG_PRICE", "90");
  }

  public static synchronized void setVideoReward(String reward) {
    mPref.put("PREF_VIDEO_REWARD", reward);
  }

  public static void setAudioReward(String reward) {
    mPref.put("PREF_AUDIO_REWARD", reward);
  }

  public static void setChatReward(String reward) {
    mPref.put("PREF_CHAT_REWARD", reward);
  }

  public static void setPhotoReward(String reward) {
    mPref.put("PREF_PHOTO_REWARD", reward);
  }

  public static void setMsgReward(String reward) {
    mPref.put("PREF_MSG_REWARD", reward);
  }

  public static String getVideoReward() {
    return mPref.getValue("PREF_VIDEO_REWARD", "306");
  }

  public static String getAudioReward() {
    return mPref.getValue("PREF_AUDIO_REWARD", "204");
  }

  public static String getChatReward() {
    return mPref.getValue("PREF_CHAT_REWARD", "10");
  }

  public static String getPhotoReward() {
    return mPref.getValue("PREF_PHOTO_REWARD", "100");
  }

  public static String getGoogleADID() {
    return mPref.getValue("PREF_GOOGLE_ADID", "");
  }

  public static String getGoogleAccount() {
    return mPref.getValue("PREF_GOOGLE_ACCOUNT", "");
  }

  public static void setJuminNum(String juminNum) {
    mPref.put("JUMIN_NUM", juminNum);
  }

  public static String getJuminNum() {
    return mPref.getValue("JUMIN_NUM", "");
  }

  public static void setRefNum(String refNum) {
    mPref.put("REF_PHONE_NUM", refNum);
  }

  public static String getRefNum() {
    return mPref.getValue("REF_PHONE_NUM", "");
  }

  /**
   * The flag counts only within the hour in which setReadNotice saved it. Both methods format the
   * current time as yyyyMMddHH, so a flag saved at 14:59 (hour string ending in 14) reads as false
   * at 15:00 (ending in 15), and it reads false in any later hour or day.
   */
  public static boolean getReadNotice() {
    boolean readNotice = mPref.getValue("PREF_READ_NOTICE", false);
    String saveDate = mPref.getValue("PREF_SAVE_DATE", "");
    if (!Utils.getNowDateTime("yyyyMMddHH").equals(saveDate)) {
      readNotice = false;
    }
    return readNotice;
  }

  /**
   * Stores the flag together with the current hour string that getReadNotice compares against.
   */
  public static void setReadNotice(boolean enable) {
    mPref.put("PREF_READ_NOTICE", enable);
    mPref.put("PREF_SAVE_DATE", Utils.getNowDateTime("yyyyMMddHH"));
  }
}
