/*
 * Sends the app's server requests as asynchronous HTTP POSTs through one shared OkHttp client and
 * hands each reply to a CustomCallback. The endpoint methods build a URL-encoded form from fixed
 * values, caller arguments and device or session values, then pass it to postenc, or to postupload
 * when a picture goes with it. Both helpers serialize the form, encrypt it with EncryptMgr into a
 * single field named q, turn the script name into a full URL from the api.host base and call post.
 * post enqueues the call and, when the reply arrives, decrypts the body if it looks like Base64
 * before calling onResponseResult. Device and session values come from Utils, Build, Locale and
 * MyApplication each time a form is built, using the Context passed to the constructor.
 */
package com.valronix.day.app.http;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.common.Utils;
import com.valronix.day.cam.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Holds no per-request state. Each call is enqueued and then forgotten, so several requests can be
 * in flight at once on one instance and their callbacks can arrive in any order.
 */
public class HttpService {

    /**
     * One client per HttpService instance. Every request made through this instance is queued on
     * it, so those requests share the client's dispatcher and connection pool.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Held for the lifetime of the instance and passed to the Utils and MyApplication lookups
     * whenever a form is built. Values such as version name and device UUID are therefore read per
     * request, not cached in this class.
     */
    private Context context;

    /**
     * Stores the context and nothing else. The client comes from the field initializer, and no
     * network work starts until a request method is called.
     */
    public HttpService(Context context){
        this.context = context;
    }

    /**
     * Sends a finished body to an absolute URL with no encryption of its own. The endpoint methods
     * below reach it through postenc and postupload, which add the q wrapping and the base URL
     * first. It returns at once, and the outcome arrives later through the callback.
     */
    public void post(final String url, RequestBody formBody, final CustomCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // enqueue runs the call on OkHttp's dispatcher threads, so both overrides below run off
        // the thread that called post. A CustomCallback that touches Android views has to move
        // back to the main thread itself.
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Transport-level failures such as no connection, a timeout or an upload file that
                // cannot be opened report false, with the exception's toString text as the
                // message. This path has no HTTP status or body.
                callback.onResponseResult(false, e.toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() reads the whole body into memory and consumes it, so the body cannot be
                // read a second time. The text is decoded with the response's declared charset, or
                // UTF-8 if it declares none.
                String strResponse = response.body().string();
                // Decryption depends on the shape of the text, not on the status. A reply that
                // fails isBase64, such as an HTML error page, is passed through unchanged. Both
                // branches report isSuccessful(), which is true for 2xx codes, so a 500 reply with
                // a Base64-shaped body is still decrypted but reported as false.
                if(true == HttpService.isBase64(strResponse)){
                    // The shape test cannot tell ciphertext from plain text. A plain reply such as
                    // OKOK has length 4 and only letters, so it also reaches decrypt, and
                    // decrypt's output replaces the text handed to the callback.
                    strResponse = EncryptMgr.decrypt(strResponse);
                    callback.onResponseResult(response.isSuccessful(), strResponse);
                }else{
                    callback.onResponseResult(response.isSuccessful(), strResponse);
                }
            }
        });
    }

    /**
     * Encrypts the whole form as one string rather than field by field. bodyToString renders the
     * FormBody as its encoded text, for example type=checkBlock&appid=..., encrypt turns that into
     * a single value, and a new form carries it as q. The order and percent-encoding of the
     * original fields therefore become part of the encrypted payload.
     */
    private void postenc(String url, RequestBody body, CustomCallback responseHandler){
        String orgBody = bodyToString(body);
        String enc =  EncryptMgr.encrypt(orgBody);
        // q is the only field in the form actually posted. appid, uuid and every other field exist
        // only inside the encrypted value.
        RequestBody reqBody = new FormBody.Builder()
                .add("q", enc)
                .build();

        // The script name, such as accountProc.php, is expanded to a full URL here. Callers pass a
        // bare relative name with no leading slash.
        post(getAbsoluteUrl(url), reqBody, responseHandler);
    }

    /**
     * Encrypts the form the same way as postenc, but sends it as multipart/form-data so a file can
     * go with it. Part q holds the encrypted form text, and part uploadfile holds the raw file
     * bytes, which are not encrypted.
     */
    private void postupload(String url, File file, String fileName, RequestBody body, CustomCallback responseHandler){
        String orgBody = bodyToString(body);
        String enc = EncryptMgr.encrypt(orgBody);
        RequestBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("q", enc)
                .addFormDataPart("uploadfile", fileName, RequestBody.create(MediaType.parse("image/*"), file))
                .build();

        // RequestBody.create with a File does not read the file here. OkHttp opens and streams it
        // when the request body is written, so a missing or unreadable path is reported later
        // through onFailure, not as an exception from this method.
        post(getAbsoluteUrl(url), multipartBody, responseHandler);
    }

    /**
     * Writes the body into an in-memory okio Buffer and reads it back as UTF-8. For a FormBody
     * this gives the same key=value&key=value text that would go on the wire. Every caller in this
     * class passes a FormBody built by an endpoint method.
     */
    private static String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            // On an IOException this fixed text is returned instead of the form. It is then
            // encrypted and sent as q, so the callback receives whatever the server answers to it
            // rather than a local error.
            return "did not work";
        }
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return "http://" + System.getProperty("api.host", "api.service.example") + "/api/" + relativeUrl;
    }

    /**
     * Checks shape only and never decodes. The text needs a length divisible by four and must be
     * one or more characters from A-Z, a-z, 0-9, + and /, followed by at most two = signs. QUJD
     * and QUI= pass, and abc fails on length. An empty string passes the length test, since 0 % 4
     * is 0, but fails the regex, which needs at least one character. Text containing a line break,
     * or the - and _ characters, fails.
     */
    private static boolean isBase64(String str) {
        if (str.length() % 4 == 0) {//파라매터를 4로 나눈 나머지가 0이면서 파라매터값이 [A-Za-z0-9+/] 이런 문자를 포함하고 있다면 base64로 판단.
            return str.matches("^[A-Za-z0-9+/]+[=]{0,2}$");
        }
        return false;
    }

    /*CHECK BLOCK*/
    public void checkBlock(CustomCallback callback) {
        // Sends the device's identifying values to accountProc.php with type checkBlock. The id
        // field is the literal appid text joined directly to the device UUID with no separator,
        // and the bare UUID is sent as well. The form also carries IMEI, phone number, Google
        // account, model, OS release, locale and version name, all read at the moment the form is
        // built.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "checkBlock")
                .add("appid", "newevecam")
                .add("id",  "newevecam" + Utils.getDeviceUUID(context))
                .add("uuid",  Utils.getDeviceUUID(context))
                .add("androidversion", Build.VERSION.RELEASE)
                .add("account_email", Utils.getGoogleAccount(context))
                .add("hp", Utils.getPhoneNumber(context))
                .add("hp_model", Build.MODEL)
                .add("imei", Utils.getDeviceIMEI(context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .build();

        postenc("accountProc.php", formBody, callback);
    }

    /*GET UPDATE INFO*/
    public void getUpdateInfo(CustomCallback callback) {
        // Posts to appcloneInfo.php with login_mode, appid, version, locale, UUID and package
        // name, but no type or id. rand is the current time in milliseconds, so two calls made at
        // least a millisecond apart produce different plaintext before encryption.
        RequestBody formBody = new FormBody.Builder()
                .add("login_mode", "gplay0503")
                .add("appid", "newevecam")
                .add("app_version", Utils.getVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", Utils.getDeviceUUID(context))
                .add("pkg_nm", context.getPackageName())
                .add("rand", "" + System.currentTimeMillis())
                .build();

        postenc("appcloneInfo.php", formBody, callback);
    }

    /*profileUpload*/
    public void profileUpload( String mode, String filename, String path, CustomCallback callback) {
        // new File does not touch the disk, so a bad path is not caught here and fails only when
        // postupload's body is written. filename is used twice: as profile_name inside the
        // encrypted form and as the multipart file name.
        File file = new File(path);
        RequestBody formBody = new FormBody.Builder()
                .add("mode", mode)
                .add("id", "newevecam" + Utils.getDeviceUUID(context))
                .add("profile_name", filename)
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postupload("profileUploadProc.php", file, filename, formBody, callback);
    }

    /*send_photo*/
    public void sendPhotoChat(String id, String peerId, String updateFileName, String path, CustomCallback callback) {

        // Sends a photo chat message to chatProc.php as a multipart upload. content goes out as an
        // empty string. updateFileName is sent as photo_name and is also used as the multipart
        // file name, and the id and peer come from the arguments.
        File file = new File(path);
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("type", "send_photo")
                .add("peer_id", peerId)
                .add("photo_name", updateFileName)
                .add("content", "")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postupload("chatProc.php", file, updateFileName, formBody, callback);
    }

    /*getCheckRegAlready*/
    public void getCheckRegAlready(CustomCallback callback) {

        // Uses the same id scheme as checkBlock, the appid text followed by the UUID, with type
        // getregisterinfo. The form carries only appid, id, uuid and type, with no auth_key.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", "newevecam" + Utils.getDeviceUUID(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("type", "getregisterinfo")
                .build();
        postenc("accountProc.php", formBody, callback);
    }

    /*login*/
    public void login(CustomCallback callback) {

        // Posts to login.php with the UUID-based id, the device and account fields, and pkey from
        // MyApplication.GetUserPushKey(). No auth_key is read or sent here.
        RequestBody formBody = new FormBody.Builder()
                .add("login_mode", "gplay0503")
                .add("appid", "newevecam")
                .add("id", "newevecam" + Utils.getDeviceUUID(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("account_email", Utils.getGoogleAccount(context))
                .add("hp", Utils.getPhoneNumber(context))
                .add("androidversion", Build.VERSION.RELEASE)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("pkey", MyApplication.GetUserPushKey())
                .build();
        postenc("login.php", formBody, callback);
    }

    /*regist*/
    public void regist(String nickname, String userPicName, String Intro, String age, String location, String sex, String pid, CustomCallback callback) {

        // Registration form for accountProc.php. Several arguments go under different field names:
        // userPicName as profile_img_url, Intro as profile_msg and sex as gender. pid is forwarded
        // as given, and the device fields match checkBlock's, including IMEI and phone number.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "regist")
                .add("appid", "newevecam")
                .add("id", "newevecam" + Utils.getDeviceUUID(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("imei", Utils.getDeviceIMEI(context))
                .add("nickname", nickname)
                .add("profile_img_url", userPicName)
                .add("profile_msg", Intro)
                .add("age", age)
                .add("location", location)
                .add("gender", sex)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("account_email", Utils.getGoogleAccount(context))
                .add("hp", Utils.getPhoneNumber(context))
                .add("hp_model", Build.MODEL)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("pid", pid)
                .build();
        postenc("accountProc.php", formBody, callback);
    }

    /*updateProfile*/
    public void updateProfile(String id, String nickname, String age, String Intro, CustomCallback callback) {

        // id comes from the caller, not from the UUID. Intro is sent as msg here, while regist
        // sends it as profile_msg.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "update_profile")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("nickname", nickname)
                .add("age", age)
                .add("msg", Intro)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("accountProc.php", formBody, callback);
    }

    /*getProfileInfo*/
    public void getProfileInfo(String id, CustomCallback callback) {

        // Reads one profile by the caller's id. auth_key, lang, app_version and uuid form a shared
        // tail that many of the authenticated calls below repeat in some order.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_profile_info")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("accountProc.php", formBody, callback);
    }

    /*getRecomList*/
    public void getRecomList(String sex, CustomCallback callback) {
        // A minimal form with only appid, the UUID-based id and sex, posted to
        // getRankingRealTimeList.php. No auth_key, locale or version is included.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", "newevecam" + Utils.getDeviceUUID(context))
                .add("sex", sex)
                .build();
        postenc("getRankingRealTimeList.php", formBody, callback);
    }

    /*getLiveList*/
    public void getLiveList(String sex, String longitude, String latitude, String location, String city1, String city2, String condition, String page, int TabPosition, String filter1, String filter2, String filter3, CustomCallback callback) {

        // Requests a paged list from videoBoardProc.php with type get_list_new_tap1, using the
        // UUID-based id rather than a caller id. The int TabPosition becomes text by
        // concatenation, so 2 is sent as "2". page already arrives as a String, and the three
        // filters are forwarded unchanged.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", "newevecam" + Utils.getDeviceUUID(context))
                .add("sex", sex)
                .add("longitude", longitude)
                .add("latitude", latitude)
                .add("location", location)
                .add("city1", city1)
                .add("city2", city2)
                .add("type", "get_list_new_tap1")
                .add("condition", condition)
                .add("page", page)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("tabposition", ""+TabPosition)
                .add("filter1", filter1)
                .add("filter2", filter2)
                .add("filter3", filter3)
        .build();
        postenc("videoBoardProc.php", formBody, callback);
    }

    /*getTalkList*/
    public void getTalkList(String id, String sex, String longitude, String latitude, String location, String city1, String city2, String condition, String page, CustomCallback callback) {

        // Carries the same location, condition and page fields as getLiveList, but posts to
        // communityBoardProc.php with type get_list_v2. It uses the caller's id and has no tab or
        // filter fields.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("sex", sex)
                .add("longitude", longitude)
                .add("latitude", latitude)
                .add("location", location)
                .add("city1", city1)
                .add("city2", city2)
                .add("type", "get_list_v2")
                .add("condition", condition)
                .add("page", page)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("communityBoardProc.php", formBody, callback);
    }

    /*deleteTalk*/
    public void deleteTalk(String id, String ind, String photo_url, CustomCallback callback) {
        // Removes a community post picked by ind via communityBoardProc.php with type delete.
        // photo_url is forwarded as given, with no check here.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "delete")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("ind", ind)
                .add("photo_url", photo_url)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("communityBoardProc.php", formBody, callback);
    }

    /*getPointSetting*/
    public void getPointSetting(CustomCallback callback) {

        // Fetches point settings from pointProc.php with no id and no auth_key. The request is
        // built only from the fixed type and appid plus locale, version and UUID.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_point_setting")
                .add("appid", "newevecam")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("pointProc.php", formBody, callback);
    }

    /*payChat*/
    public void payChat(String myId, String peerId, String myNick, String peerNick, String sex, CustomCallback callback) {

        // pointProc.php is sent camelCase field names here (myId, peerId, myNick, peerNick),
        // unlike the id and peer_id names used in the chatProc.php calls. sex is sent as mySex.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "pay_chat")
                .add("myId", myId)
                .add("peerId", peerId)
                .add("myNick", myNick)
                .add("peerNick", peerNick)
                .add("mySex", sex)
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("pointProc.php", formBody, callback);
    }

    /*getPointInfo*/
    public void getPointInfo(String id, CustomCallback callback) {

        // Posts to accountProc.php with type get_point_info, not to pointProc.php, even though it
        // concerns points.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_point_info")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("accountProc.php", formBody, callback);
    }

    /*getCheckOpen*/
    public void getCheckOpen(String myId, String targetId, CustomCallback callback) {

        // Asks chatProc.php, with type get_is_open, about the pair myId and targetId. Both are
        // forwarded as given.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_is_open")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", myId)
                .add("targetId", targetId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("chatProc.php", formBody, callback);
    }

    /*getChatContentsList*/
    public void getChatContentsList(String id, String peer_id, String kind, String first_ind, String last_ind, CustomCallback callback) {

        // Fetches chat content between id and peer_id with type get_chat. kind, first_ind and
        // last_ind are passed through as strings without any check or conversion here.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("peer_id", peer_id)
                .add("type", "get_chat")
                .add("kind", kind)
                .add("first_ind", first_ind)
                .add("last_ind", last_ind)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("chatProc.php", formBody, callback);
    }

    /*writeTalk*/
    public void writeTalk(String id, String photo_name, String path, String nickname, String sex, String age, String longitude, String latitude, String location, String city1, String city2, String content, CustomCallback callback) {

        // photo_name is part of the form in both branches below, including a text-only post where
        // no file is uploaded.
        RequestBody formBody = new FormBody.Builder()
                .add("photo_name", photo_name)
                .add("type", "write")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("nickname", nickname)
                .add("sex", sex)
                .add("age", age)
                .add("longitude", longitude)
                .add("latitude", latitude)
                .add("location", location)
                .add("city1", city1)
                .add("city2", city2)
                .add("content", content)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();

        // An empty path selects a text-only post through postenc, and any other value is treated
        // as a file to upload. A null path is not equal to "", so it reaches new File(null), which
        // throws NullPointerException. Callers must pass "" rather than null when there is no
        // photo.
        if("".equals(path)){
            postenc("communityBoardProc.php", formBody, callback);
        }else{
            File file = new File(path);
            // photo_name doubles as the multipart file name for the uploaded picture.
            postupload("communityBoardProc.php", file, photo_name, formBody, callback);
        }
    }

    /*sendMsg*/
    public void sendMsg(String fromId, String toId, String content, CustomCallback callback) {

        // Sends a text message to newMessage.php with kind fixed to text. fromId goes in id and
        // toId in peer_id, and the OS release is added alongside the common tail.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "send")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", fromId)
                .add("peer_id", toId)
                .add("kind", "text")
                .add("content", content)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("newMessage.php", formBody, callback);
    }

    /*getRankinglist*/
    public void getRankinglist(String id, String sex, String period, CustomCallback callback) {

        // Ranking request to videoBoardProc.php with no auth_key and no device fields. id, sex and
        // period are forwarded as given.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", id)
                .add("sex", sex)
                .add("type", "get_ranking_list")
                .add("period", period)
                .build();
        postenc("videoBoardProc.php", formBody, callback);
    }

    /*getChatRoomList*/
    public void getChatRoomList(String id, String longitude, String latitude, int page, String is_friend, CustomCallback callback) {
        // page arrives as an int and is converted with "" + page, so 0 is sent as "0". is_friend
        // is already a String and goes through unchanged, with type get_chat_room_v2.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("longitude", longitude)
                .add("latitude", latitude)
                .add("page", "" + page)
                .add("is_friend", is_friend)
                .add("type", "get_chat_room_v2")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();

        postenc("chatProc.php", formBody, callback);
    }

    /*getNotice*/

    public  void getNotice(String id, String gender, String level, int cnt, CustomCallback callback) {
        // cnt becomes text by concatenation, so 5 is sent as "5". gender and level are forwarded
        // as given, and the form has no auth_key, UUID or version.
        RequestBody formBody = new FormBody.Builder()
                .add("login_mode", "gplay0503")
                .add("appid", "newevecam")
                .add("id", id)
                .add("gender", gender)
                .add("cnt", "" + cnt)
                .add("level", level)
                .build();

        postenc("noticeProc.php", formBody, callback);
    }

    /*getEvent*/
    public void getEvent(String id, String gender, String level, CustomCallback callback) {
        // Same fields as getNotice minus cnt, posted to eventProc.php, again without auth_key or
        // device fields.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", id)
                .add("gender", gender)
                .add("login_mode", "gplay0503")
                .add("level", level)
                .build();
        postenc("eventProc.php", formBody, callback);
    }

    /*getReviewList*/
    public void getReviewList(String id, CustomCallback callback) {
        // The smallest form here: only id, with no appid or other fields.
        RequestBody formBody = new FormBody.Builder()
                .add("id", id)
                .build();
        postenc("getReviewList.php", formBody, callback);
    }

    /*getReviewScore*/
    public void getReviewScore(String peer_id, CustomCallback callback) {
        // id is read from MyApplication.GetUserID(context) rather than from an argument, so the
        // request uses whichever user id is stored there at call time. peer_id comes from the
        // caller.
        RequestBody formBody = new FormBody.Builder()
                .add("id", MyApplication.GetUserID(context))
                .add("peer_id", peer_id)
                .build();
        postenc("getReviewScore.php", formBody, callback);
    }

    /*setUserLike*/
    public void setUserLike(String id, String peerid, CustomCallback callback) {
        // Posts to videoBoardProc.php with type set_user_like. The caller's id and peerid are sent
        // as id and peer_id.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("peer_id", peerid)
                .add("type", "set_user_like")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("videoBoardProc.php", formBody, callback);
    }

    /*getInappItem*/
    public void getInappItem( CustomCallback callback) {
        // Requests the in-app item list from pointProc.php with type get_inapp_item_clone. The
        // callback is the only input; every field comes from fixed values or MyApplication, Locale
        // and Utils.
        RequestBody formBody = new FormBody.Builder()
                .add("login_mode", "gplay0503")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "get_inapp_item_clone")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("pointProc.php", formBody, callback);
    }

    /*getPointHistory*/
    public void getPointHistory(String id, int page, CustomCallback callback) {
        // page is converted from int by concatenation, and the user id is sent under myId, not id.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_history")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", id)
                .add("page", "" + page)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("pointProc.php", formBody, callback);
    }

    /*getGiftList*/
    public void getGiftList( String gender, String level, CustomCallback callback) {

        // The argument names differ from the fields they fill: gender is sent as type and level as
        // code, posted to giftProc.php.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", gender)
                .add("code", level)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("giftProc.php", formBody, callback);
    }

    /*attendance*/
    public void attendance( String id, CustomCallback callback) {

        // Has no type field; the endpoint attendanceProc.php alone receives the caller's id plus
        // the common tail.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("attendanceProc.php", formBody, callback);
    }

    /*getFriendList*/
    public void getFriendList(String id, String condition, String page, String stype, CustomCallback callback) {

        // type is fixed to get_list. stype, condition and page come from the caller as strings and
        // are forwarded unchanged.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("type", "get_list")
                .add("condition", condition)
                .add("page", page)
                .add("stype",stype)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("friendProc.php", formBody, callback);
    }

    /*addFriend*/
    public void addFriend( String id, String peer_id, CustomCallback callback) {

        // Posts to friendProc.php with type add, linking id and peer_id. deleteFriend and
        // addBlockFriend send the same fields with a different type.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "add")
                .add("id", id)
                .add("peer_id", peer_id)
                .add("app_version", Utils.getVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("friendProc.php", formBody, callback);
    }

    /*deleteFriend*/
    public void deleteFriend( String id, String peer_id, CustomCallback callback) {
        // Same form as addFriend except type is delete.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "delete")
                .add("id", id)
                .add("peer_id", peer_id)
                .add("app_version", Utils.getVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("friendProc.php", formBody, callback);
    }

    /*clearBlockFriend*/
    public void clearBlockFriend( String ind, CustomCallback callback) {
        // Selects the entry by ind rather than by an id pair, with type block_clear.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "block_clear")
                .add("ind", ind)
                .add("app_version", Utils.getVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("friendProc.php", formBody, callback);
    }

    /*send_group_msg*/
    public void sendGroupMessage( String myId, String message_use, String message, String myNick, CustomCallback callback) {

        // Arguments go under different field names: message_use becomes target1, message becomes
        // target2 and myNick becomes message. Any change must keep this mapping unless the
        // server's expectations change too.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "group_msg")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", myId)
                .add("target1", message_use)
                .add("target2", message)
                .add("message", myNick)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("pointProc.php", formBody, callback);
    }

    /*writeHelpDesk*/
    public void writeHelpDesk( String id, String title, String content, String email, CustomCallback callback) {

        // Posts a help-desk entry with type write to helpDeskProc.php. title, content and email go
        // as given, followed by device model and OS release.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "write")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("title", title)
                .add("content", content)
                .add("email", email)
                .add("hp_model", Build.MODEL)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("app_version", Utils.getVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("helpDeskProc.php", formBody, callback);
    }

    /*getCashBackSetting*/
    public  void getCashBackSetting( String myId, CustomCallback callback) {
        // Posts to refundProc.php with type get_cash_back_setting, keyed by myId.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_cash_back_setting")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", myId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("refundProc.php", formBody, callback);
    }

    /*getRefundList*/
    public  void getRefundList( String myId, CustomCallback callback) {

        // Posts to refundProc.php with type get_list, keyed by myId.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_list")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", myId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("refundProc.php", formBody, callback);
    }

    /*requestRefund*/
    public  void requestRefund( String myId, String requestPoint, String bank, String account, String name, String jumin1, String jumin2, String tel, CustomCallback callback) {

        // Posts to refundProc.php with type request_refund. The eight inputs, including jumin1 and
        // jumin2, are forwarded as strings without trimming or validation, and travel only inside
        // the encrypted q value.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "request_refund")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", myId)
                .add("requestPoint", requestPoint)
                .add("bank", bank)
                .add("account", account)
                .add("name", name)
                .add("jumin1", jumin1)
                .add("jumin2", jumin2)
                .add("tel", tel)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID( context))
                .build();
        postenc("refundProc.php", formBody, callback);
    }

    /*getRefundData*/
    public  void getRefundData( String myId, CustomCallback callback) {

        // Posts to refundProc.php with type get_refund_info, keyed by myId.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_refund_info")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", myId)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("refundProc.php", formBody, callback);
    }

    /*getGiftPhurase*/
    public  void getGiftPhurase( String login_type, String code, String mdn, CustomCallback callback) {

        // login_type is sent as type. Unlike getGiftList, id is read from GetUserID and no uuid
        // field is added.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", login_type)
                .add("code", code)
                .add("mdn", mdn)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("id", MyApplication.GetUserID(context))
                .build();
        postenc("giftProc.php", formBody, callback);
    }

    /*sendFCM*/
    public  void sendFCM(String fcm_mode, String my_nickname, String my_id, String callkind, String point, String peer_id, CustomCallback callback) {

        // fcm_mode fills type. The caller's image URL, sex and age are read from MyApplication's
        // static getters rather than passed in, and peer_id is sent as friendUserId.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", fcm_mode)
                .add("callnickname", my_nickname)
                .add("calluserid", my_id)
                .add("callkind", callkind)
                .add("calluserimg", MyApplication.getUserProfileImgUrl())
                .add("callusersex", MyApplication.getUserSex())
                .add("calluserage", MyApplication.getUserAge())
                .add("friendUserId", peer_id)
                .add("point", point)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("fcmProc.php", formBody, callback);
    }

    /*addBlockFriend*/
    public  void addBlockFriend( String id, String peer_id, CustomCallback callback) {

        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "block")
                .add("id", id)
                .add("peer_id", peer_id)
                .add("app_version", Utils.getVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("friendProc.php", formBody, callback);
    }

    /*sendChat*/
    public  void sendChat( String id, String peer_id, String kind, String type, String content, String peer_nick, CustomCallback callback) {

        // type is fixed to send, so the type argument is sent as pay_type. peer_nick goes as
        // peerNick, and the form posts to chatProc.php.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("type", "send")
                .add("kind", kind)
                .add("pay_type", type)
                .add("peer_id", peer_id)
                .add("content", content)
                .add("peerNick", peer_nick)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("chatProc.php", formBody, callback);
    }

    /*sendVideoChat*/
    public  void sendVideoChat( String id, String peer_id, String kind, String type, String videoCallKind, CustomCallback callback) {
        // Same shape as sendChat but posted to videoProc.php. videoCallKind fills the content
        // field, and no nickname is sent.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("type", "send")
                .add("kind", kind)
                .add("pay_type", type)
                .add("peer_id", peer_id)
                .add("content", videoCallKind)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("videoProc.php", formBody, callback);
    }

    /*receiveVideoChat*/
    public  void receiveVideoChat( String chatRoomNo,  String myNick,  String myId,  String videochannel,  String callkind, String kind, CustomCallback callback) {

        // Several arguments go under other names: chatRoomNo as peerid, myId as calluserid and
        // videochannel as videosockid. The id field itself comes from GetUserID, not from an
        // argument.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "receive")
                .add("kind", kind)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("id", MyApplication.GetUserID(context))
                .add("calluserid", myId)
                .add("videosockid", videochannel)
                .add("callnickname", myNick)
                .add("callkind", callkind)
                .add("peerid", chatRoomNo)
                .build();
        postenc("videoProc.php", formBody, callback);
    }

    /*insertChatReview*/
    public  void insertChatReview( String w_id, String w_nic, String r_id, String r_nic, String r_review, String r_stars, String v_roomid, String v_seconds, String v_mode, CustomCallback callback) {
        // Has no appid, auth_key or device fields. r_review and r_stars are sent as review and
        // stars, and v_seconds as given.
        RequestBody formBody = new FormBody.Builder()
                .add("w_id", w_id)
                .add("w_nic", w_nic)
                .add("r_id", r_id)
                .add("r_nic", r_nic)
                .add("review", r_review)
                .add("stars", r_stars)
                .add("v_roomid", v_roomid)
                .add("v_seconds", v_seconds)
                .add("v_mode", v_mode)
                .build();
        postenc("insertChatReview.php", formBody, callback);
    }

    /*insertChatReport*/
    public  void insertChatReport( String w_id, String w_nic, String w_sex, String r_id, String r_nic, String r_sex, String r_report, String r_reason, String v_roomid, String v_seconds, String v_mode, CustomCallback callback) {

        // r_reason is added before r_report, so it comes first in the encoded text that gets
        // encrypted. The form has no appid or auth_key.
        RequestBody formBody = new FormBody.Builder()
                .add("w_id", w_id)
                .add("w_nic", w_nic)
                .add("w_sex", w_sex)
                .add("r_id", r_id)
                .add("r_nic", r_nic)
                .add("r_sex", r_sex)
                .add("r_reason", r_reason)
                .add("r_report", r_report)
                .add("v_roomid", v_roomid)
                .add("v_seconds", v_seconds)
                .add("v_mode", v_mode)
                .build();
        postenc("insertChatReport.php", formBody, callback);
    }

    /*updateLocation*/
    public void updateLocation( String location, String city1, String city2, String longitude, String latitude, CustomCallback callback) {
        // location, city1 and city2 go through "" +, so a null becomes the four-letter text null
        // rather than a null value. longitude and latitude are added unchanged, and id comes from
        // GetUserID.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "update_location")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", MyApplication.GetUserID(context))
                .add("location", "" + location)
                .add("city1", "" + city1)
                .add("city2", "" + city2)
                .add("longitude", longitude)
                .add("latitude", latitude)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();

        postenc("accountProc.php", formBody, callback);
    }

    /*sendFcmKey*/
    public  void sendFcmKey( String token, CustomCallback callback) {

        // The push token is sent as pkey, the same field name login uses for GetUserPushKey. It
        // goes to videoProc.php with type fcmkey.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "fcmkey")
                .add("pkey", token)
                .add("id", MyApplication.GetUserID(context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("videoProc.php", formBody, callback);
    }

    /*setUserVideoState*/
    public void setUserVideoState( String kind, CustomCallback callback) {
        // Posts kind to settingProc.php with type video, for the user id held in MyApplication.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "video")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("kind", kind)
                .add("id", MyApplication.GetUserID(context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("settingProc.php", formBody, callback);
    }

    /*leaveUser*/
    public void leaveUser( String id, CustomCallback callback) {

        // Posts to accountProc.php with type leave_id for the caller's id.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "leave_id")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("accountProc.php", formBody, callback);
    }

    /*sendCrashLog*/
    public  void sendCrashLog( String id, String log, CustomCallback callback) {
        // A null id is replaced by the text before_login, so a log sent before a user id exists
        // still carries an id value.
        if(null == id)
            id = "before_login";

        // The crash text goes as log, together with model, OS release and version, to
        // sendCrashLog.php.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("log", log)
                .add("hp_model", Build.MODEL)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("app_version", Utils.getVersionName(context))
                .add("lang", Locale.getDefault().toString())
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("sendCrashLog.php", formBody, callback);
    }

    /*getJjimList*/
    public  void getJjimList( String id, CustomCallback callback) {
        // getNotiAreaList.php serves this and the four methods below, told apart only by type.
        // This one sends jjim_list with appid.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", id)
                .add("type", "jjim_list")
                .build();
        postenc("getNotiAreaList.php", formBody, callback);
    }

    /*deleteJjim*/
    public  void deleteJjim( String id, String peer_id, CustomCallback callback) {
        // Uses type jjim_delete and, unlike getJjimList, sends no appid.
        RequestBody formBody = new FormBody.Builder()
                .add("id", id)
                .add("peer_id", peer_id)
                .add("type", "jjim_delete")
                .build();
        postenc("getNotiAreaList.php", formBody, callback);
    }

    /*getVideoalarmList*/
    public  void getVideoalarmList( String id, CustomCallback callback) {
        // Uses type video_req_list with appid and id, and no auth_key.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("id", id)
                .add("type", "video_req_list")
                .build();
        postenc("getNotiAreaList.php", formBody, callback);
    }

    /*deleteVideoAlarm*/
    public  void deleteVideoAlarm( String id, String send_id, CustomCallback callback) {
        // send_id is sent as peer_id, with type video_req_delete and no appid.
        RequestBody formBody = new FormBody.Builder()
                .add("id", id)
                .add("peer_id", send_id)
                .add("type", "video_req_delete")
                .build();

        postenc("getNotiAreaList.php", formBody, callback);
    }

    /*deleteAllAlarm*/
    public  void deleteAllAlarm( String id, CustomCallback callback) {
        // Uses type video_req_delete_all with only id, so no peer is named.
        RequestBody formBody = new FormBody.Builder()
                .add("id", id)
                .add("type", "video_req_delete_all")
                .build();

        postenc("getNotiAreaList.php", formBody, callback);
    }

    /*chatRoomOut*/
    public  void chatRoomOut( String id, String peer_id, CustomCallback callback) {

        // Posts to chatProc.php with type chat_room_out for the id and peer_id pair.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("peer_id", peer_id)
                .add("type", "chat_room_out")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("chatProc.php", formBody, callback);
    }

    /*getReadCount*/
    public  void getReadCount( String id, CustomCallback callback) {

        // The user id is sent as myId here, although the sibling chatProc.php calls use id.
        RequestBody formBody = new FormBody.Builder()
                .add("type", "getReadCount")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("myId", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();
        postenc("chatProc.php", formBody, callback);
    }

    /*installReferrerLog*/
    public  void installReferrerLog(String referReceivingJson, CustomCallback callback) {

        // referReceivingJson is sent as pid, the field regist uses for its pid argument. time is
        // Utils.getNowDateTime with pattern yyyyMMddHHmmss, taken when the form is built, and the
        // form has no auth_key.
        RequestBody formBody = new FormBody.Builder()
                .add("pid", referReceivingJson)
                .add("appid", "newevecam")
                .add("time", Utils.getNowDateTime("yyyyMMddHHmmss"))
                .add("androidversion", Build.VERSION.RELEASE)
                .add("account_email", Utils.getGoogleAccount(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("lang", Locale.getDefault().toString())
                .add("hp_model", Build.MODEL)
                .add("app_version", Utils.getVersionName(context))
                .build();
        postenc("installReferrerLog.php", formBody, callback);
    }

    /*balloonProc*/
    public  void balloonProc( String type, String kind, String sendId, String receiveId, String balloon_count, CustomCallback callback) {

        // All five inputs, type included, come from the caller and are forwarded unchanged to
        // balloonProc.php.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", type)
                .add("kind", kind)
                .add("sendId",sendId)
                .add("receiveId", receiveId)
                .add("balloon_count", balloon_count)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();

        postenc("balloonProc.php", formBody, callback);
    }

    /*updateRankPoint*/
    public  void updateRankPoint( String call_type, String peerId, String room_id, int times, CustomCallback callback) {

        // times is sent as times + 1, so 0 goes out as "1". The parentheses matter: without them,
        // "" + times + 1 would concatenate and send "01". outId comes from GetUserID, and peerId
        // is sent as inId.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "pay_call_vpoint")
                .add("call_type", call_type)
                .add("outId", MyApplication.GetUserID(context))
                .add("inId", peerId)
                .add("room_id", room_id)
                .add("times", "" + (times + 1))
                .build();
        postenc("pointVideoProc.php", formBody, callback);
    }

    /*payCall*/
    public  void payCall( String type, String id, String roomId, int reachTime, CustomCallback callback) {

        // Uses the same +1 rule as updateRankPoint, so a reachTime of 4 is sent as "5". sendId
        // comes from GetUserID, and the id argument is sent as receiveId.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "pay_call")
                .add("call_type", type)
                .add("sendId", MyApplication.GetUserID(context))
                .add("receiveId", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("room_id", roomId)
                .add("times", "" + (reachTime + 1))
                .build();
        postenc("pointVideoProc.php", formBody, callback);
    }

    /*sendVideoStartEnd*/
    public  void sendVideoStartEnd( String kind, String peerid, String room_id, String req_res, String chat_type, String progressTime, CustomCallback callback) {

        // progressTime is sent as proc_time, and type is fixed to videostate_v2. The user's own id
        // comes from GetUserID, and peerid comes from the caller.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("type", "videostate_v2")
                .add("kind", kind)
                .add("peerid", peerid)
                .add("id", MyApplication.GetUserID(context))
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .add("room_id", room_id)
                .add("req_res", req_res)
                .add("chat_type", chat_type)
                .add("proc_time", progressTime)
                .build();

        postenc("videoProc.php", formBody, callback);
    }

    /*savePurchaseLog*/
    public  void savePurchaseLog( String signature, String token, CustomCallback callback) {

        // peer_id and result are sent as empty strings. The token goes as purchase_info next to
        // signature, posted to purchaseProcClone.php.
        RequestBody formBody = new FormBody.Builder()
                .add("login_mode", "gplay0503")
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", MyApplication.GetUserID(context))
                .add("peer_id", "")
                .add("type", "purchase")
                .add("result", "")
                .add("signature", signature)
                .add("purchase_info", token)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();

        postenc("purchaseProcClone.php", formBody, callback);
    }

    /*chatRoomReadAll*/
    public  void chatRoomReadAll( String id, CustomCallback callback) {

        // Posts to chatProc.php with type chat_room_read_all for the given id.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("type", "chat_room_read_all")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();

        postenc("chatProc.php", formBody, callback);
    }

    /*chatRoomOutAll*/
    public  void chatRoomOutAll( String id, CustomCallback callback) {

        // Same form as chatRoomReadAll except type is chat_room_out_all.
        RequestBody formBody = new FormBody.Builder()
                .add("appid", "newevecam")
                .add("auth_key", MyApplication.GetAuthKey())
                .add("id", id)
                .add("type", "chat_room_out_all")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(context))
                .add("uuid", Utils.getDeviceUUID(context))
                .build();

        postenc("chatProc.php", formBody, callback);
    }
}
