/*
 * Holds the app's shared constants and its global call state: fixed identity strings, public
 * mutable static fields for the current call and review, broadcast action names, intent extra keys
 * and two integer timings. The static vc_ fields and call_id are shared by every class that uses
 * them: any code can overwrite them, and they keep their last value until something assigns them
 * again.
 */
package com.valronix.day.cam;

public class Common {

    public final static String APP_ID = "newevecam";
    public final static String CCID = "gplay0503";
    public final static String BASE_DOMAIN = "videochat.example";
    public final static String ADMINEMAIL = "admin@videochat.example";
    public final static Boolean DEBUG_MODE = false;

    /**
     * These are plain strings that start empty, so an empty value is the only "not set" marker.
     * They last as long as the process does.
     */
    public  static String vc_room_id = "";
    public  static String vc_peer_id = "";
    public  static String vc_peer_nickname = "";
    public  static String vc_peer_sex = "";
    public  static String vc_reviewer_id = "";
    public  static String vc_reviewer_nickname = "";
    public  static String vc_reviewer_sex = "";

    public  static String vc_review_content = "";
    public  static String vc_review_star = "";

    /**
     * Numbers and modes are kept as text: vc_seconds starts at "0" and vc_mode at "video", so
     * readers must parse them.
     */
    public  static String vc_seconds = "0";
    public  static String vc_mode = "video";
    public  static String call_id = "";



    public static final int WAITING_CLOSE_TIME = 20;
    public static final int CYCLE_PAY_TIME = 30;


    /**
     * Each action name is CCID followed by the constant's own name; for example,
     * ACT_CHECK_PERMISSION is CCID + "ACT_CHECK_PERMISSION", which IntroActivity registers for.
     * Changing CCID renames every action at once, so senders and receivers must both use these
     * constants rather than literals.
     */
    public static final String ACT_UPDATE_TALK_LIST = CCID+"ACT_UPDATE_TALK_LIST";
    public static final String ACT_DELETED_CHAT_ROOM = CCID+"ACT_DELETED_CHAT_ROOM";
    public static final String ACT_REFRESH_DEPOSIT = CCID+"ACT_REFRESH_DEPOSIT";
    public static final String REQUEST_VIDEO_CHAT = CCID+"REQUEST_VIDEO_CHAT";
    public static final String REQUEST_AUDIO_CHAT = CCID+"REQUEST_AUDIO_CHAT";
    public static final String RESPONSE_VIDEO_CHAT = CCID+"RESPONSE_VIDEO_CHAT";
    public static final String RESPONSE_AUDIO_CHAT = CCID+"RESPONSE_AUDIO_CHAT";
    public static final String RESPONSE_VIDEO_DIALOG = CCID+"RESPONSE_VIDEO_DIALOG";
    public static final String RESPONSE_AUDIO_DIALOG = CCID+"RESPONSE_AUDIO_DIALOG";
    public static final String REFUSE_VIDEO_AUDIO_CHAT = CCID+"REFUSE_VIDEO_AUDIO_CHAT";
    public static final String RESPONSE_VIDEO_AUDIO_END = CCID+"RESPONSE_VIDEO_AUDIO_END";
    public static final String PEER_READ_CHAT = CCID+"PEER_READ_CHAT";
    public static final String USER_BLOCK = CCID+"USER_BLOCK";

    /****************** Notification Action *******************/
    public static final String ACT_CHECK_PERMISSION = CCID+"ACT_CHECK_PERMISSION";
    public static final String ACT_SENT_BALLOON = CCID+"ACT_SENT_BALLOON";
    public static final String ACT_UPDATE_READ_COUNT = CCID+"ACT_UPDATE_READ_COUNT";
    public static final String ACT_UPDATE_MORE = CCID+"ACT_UPDATE_MORE";
    public static final String ACT_UPDATE_POINT = CCID+"ACT_UPDATE_POINT";
    public static final String ACT_ADDED_BLOCK = CCID+"ACT_ADDED_BLOCK";
    public static final String CHAT_REFRESH = CCID+"CHAT_REFRESH";

    public static final String UPDATE_CHAT_ROOM_LIST = CCID+"UPDATE_CHAT_ROOM_LIST";
    /** Held by this app alone (signature, in the manifest): the screens' receivers take broadcasts only from senders holding it. */
    public static final String RECEIVER_PERMISSION = "com.valronix.day.cam.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * These are intent extra keys; IntroActivity.goLogin puts PARAM_IS_EDIT as false.
     */
    public static final String PARAM_IS_EDIT			= "PARAM_IS_EDIT";
    public static final String PARAM_IDX			= "PARAM_IDX";

}
