/*
 * Stand-in for the app's backend, which can't be had here: the endpoint logic of the
 * replacement server (ApiServer), one branch per HttpService call, working on ApiServerState.
 * Callers hold the state lock.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.server.ApiServer.Req;
import stubs.server.ApiServerState.Alarm;
import stubs.server.ApiServerState.Event;
import stubs.server.ApiServerState.History;
import stubs.server.ApiServerState.Item;
import stubs.server.ApiServerState.Msg;
import stubs.server.ApiServerState.Notice;
import stubs.server.ApiServerState.Post;
import stubs.server.ApiServerState.RankEvent;
import stubs.server.ApiServerState.Refund;
import stubs.server.ApiServerState.Rel;
import stubs.server.ApiServerState.Review;
import stubs.server.ApiServerState.Room;
import stubs.server.ApiServerState.User;

class ApiServerHandlers {

    private static final int PAGE = 20;

    private final ApiServer server;
    private final ApiServerState st;

    ApiServerHandlers(ApiServer server, ApiServerState st) {
        this.server = server;
        this.st = st;
    }

    /** The reply for /api/file, or null for an unknown file or type. */
    JSONObject handle(String file, Req r) throws Exception {
        User self = st.users.get("newevecam" + r.s("uuid"));
        if (!r.s("uuid").isEmpty() && self != null)
            self.lastSeen = now();
        String type = r.s("type");
        switch (file) {
            case "accountProc.php":
                switch (type) {
                    case "checkBlock": return checkBlock(r);
                    case "getregisterinfo": return res(active(r.s("id")) != null && !active(r.s("id")).pseudo ? "success" : "fail");
                    case "regist": return regist(r);
                    case "update_profile": return updateProfile(r);
                    case "get_profile_info": return profileInfo(r);
                    case "get_point_info": {
                        User u = active(r.s("id"));
                        return res(u == null ? "fail" : "success", "point", u == null ? 0 : u.point);
                    }
                    case "update_location": return updateLocation(r);
                    case "leave_id": return leave(r);
                }
                return null;
            case "appcloneInfo.php":
                return obj("upgrade", String.valueOf(older(r.s("app_version"), st.conf.get("latest_version"))),
                        "url", st.conf.get("store_url"), "upgrade_msg", st.conf.get("upgrade_msg"), "rtc_server_info", server.rtcServerInfo(),
                        "time_paycall", st.conf.get("time_paycall"), "search_mode", st.conf.get("search_mode"));
            case "login.php": return login(r);
            case "profileUploadProc.php": return profileUpload(r);
            case "pointProc.php":
                switch (type) {
                    case "get_point_setting": return pointSetting();
                    case "pay_chat": return payChat(r);
                    case "get_inapp_item_clone": return inappItems();
                    case "get_history": return history(r);
                    case "group_msg": return groupMsg(r);
                }
                return null;
            case "chatProc.php":
                switch (type) {
                    case "send_photo": return sendPhoto(r);
                    case "get_is_open": return res(roomOpen(r.s("myId"), r.s("targetId")) ? "success" : "fail");
                    case "get_chat": return getChat(r);
                    case "send": return sendChat(r);
                    case "get_chat_room_v2": return roomList(r);
                    case "chat_room_out": return roomOut(r.s("id"), r.s("peer_id"));
                    case "getReadCount": return res("success", "read_count", unread(r.s("myId"), null));
                    case "chat_room_read_all": return readAll(r);
                    case "chat_room_out_all": return roomOutAll(r);
                }
                return null;
            case "newMessage.php": return "send".equals(type) ? sendMsg(r) : null;
            case "videoBoardProc.php":
                switch (type) {
                    case "get_list_new_tap1": return liveList(r);
                    case "get_ranking_list": return rankingList(r);
                    case "set_user_like": return setLike(r);
                }
                return null;
            case "getRankingRealTimeList.php": return recomList(r);
            case "communityBoardProc.php":
                switch (type) {
                    case "get_list_v2": return talkList(r);
                    case "delete": return deleteTalk(r);
                    case "write": return writeTalk(r);
                }
                return null;
            case "noticeProc.php": return noticeList(r);
            case "eventProc.php": return eventList();
            case "getReviewList.php": return reviewList(r);
            case "getReviewScore.php": return reviewScore(r);
            case "insertChatReview.php": return insertReview(r);
            case "insertChatReport.php":
                st.reports.add(r.p);
                return res("success");
            case "giftProc.php": return r.p.containsKey("mdn") ? giftBuy(r) : giftList();
            case "attendanceProc.php": return attendance(r);
            case "friendProc.php":
                switch (type) {
                    case "get_list": return friendList(r);
                    case "add": return addRel(r.s("id"), r.s("peer_id"), "friend");
                    case "delete": return deleteFriend(r);
                    case "block_clear": return clearBlock(r);
                    case "block": return addRel(r.s("id"), r.s("peer_id"), "block");
                }
                return null;
            case "helpDeskProc.php":
                if (!"write".equals(type))
                    return null;
                st.helpDesk.add(r.p);
                return res("success");
            case "refundProc.php":
                switch (type) {
                    case "get_cash_back_setting":
                        return res("success", "back_percent", st.conf.get("back_percent"), "back_min_value", st.conf.get("back_min_value"));
                    case "get_list": return refundList(r);
                    case "request_refund": return requestRefund(r);
                    case "get_refund_info": return refundInfo(r);
                }
                return null;
            case "fcmProc.php": return relay(r);
            case "videoProc.php":
                switch (type) {
                    case "fcmkey": {
                        User u = active(r.s("id"));
                        if (u != null && !r.s("pkey").isEmpty())
                            u.pkey = r.s("pkey");
                        return res(u == null ? "fail" : "success");
                    }
                    case "send": return sendVideo(r);
                    case "receive": return receiveVideo(r);
                    case "videostate_v2": return videoState(r);
                }
                return null;
            case "settingProc.php": {
                User u = active(r.s("id"));
                if (!"video".equals(type))
                    return null;
                if (u == null)
                    return res("fail");
                u.allowVideo = "0".equals(r.s("kind")) ? "n" : "y";
                return res("success");
            }
            case "sendCrashLog.php":
            case "installReferrerLog.php":
                st.logs.add(r.p);
                return res("success");
            case "getNotiAreaList.php":
                switch (type) {
                    case "jjim_list": return jjimList(r);
                    case "jjim_delete": return res(st.likes.remove(r.s("id") + "\n" + r.s("peer_id")) ? "success" : "fail");
                    case "video_req_list": return alarmList(r);
                    case "video_req_delete":
                    case "video_req_delete_all": {
                        boolean all = "video_req_delete_all".equals(type);
                        for (Iterator<Alarm> it = st.alarms.iterator(); it.hasNext(); ) {
                            Alarm a = it.next();
                            if (a.callee.equals(r.s("id")) && (all || a.caller.equals(r.s("peer_id"))))
                                it.remove();
                        }
                        return res("success");
                    }
                }
                return null;
            case "balloonProc.php": return "send".equals(type) ? balloon(r) : null;
            case "pointVideoProc.php":
                switch (type) {
                    case "pay_call": return payCall(r);
                    case "pay_call_vpoint": return rankPoint(r);
                }
                return null;
            case "purchaseProcClone.php": return "purchase".equals(type) ? purchase(r) : null;
        }
        return null;
    }

    // ---- account ----

    private JSONObject checkBlock(Req r) throws JSONException {
        for (User u : st.users.values()) {
            boolean same = u.id.equals(r.s("id"))
                    || (!r.s("uuid").isEmpty() && u.uuid.equals(r.s("uuid")))
                    || (!r.s("imei").isEmpty() && u.imei.equals(r.s("imei")));
            if (same && u.blocked)
                return res("block", "msg", u.blockMsg);
        }
        return res("success", "msg", "");
    }

    private JSONObject regist(Req r) throws JSONException {
        String id = r.s("id");
        if (id.isEmpty())
            return res("fail", "msg", "noid");
        if (active(id) != null)
            return res("fail", "msg", "existid");
        String nick = r.s("nickname").trim();
        if (nick.isEmpty())
            return res("fail", "msg", "nickname");
        if (nickTaken(nick, id))
            return res("fail", "msg", "existnickname");
        User u = new User();
        u.ind = st.seq++;
        u.id = id;
        u.nickname = nick;
        u.sex = r.s("gender");
        u.age = r.s("age");
        u.msg = r.s("profile_msg");
        u.img = r.s("profile_img_url");
        u.location = r.s("location");
        u.pid = r.s("pid");
        u.regTime = u.lastSeen = now();
        device(u, r);
        u.imei = r.s("imei");
        st.users.put(id, u);
        addPoint(u, num(st.conf.get("signup_point")), "signup", "");
        User ref = active(u.pid);
        if (ref != null && !ref.pseudo && ref != u)
            addPoint(ref, num(st.conf.get("referral_point")), "signup", nick);
        return res("success", "msg", "");
    }

    private JSONObject login(Req r) throws JSONException {
        User u = active(r.s("id"));
        if (u == null || u.pseudo)
            return res("register", "msg", "");
        if (u.blocked)
            return res("block", "msg", u.blockMsg);
        u.authKey = UUID.randomUUID().toString().replace("-", "");
        if (!r.s("pkey").isEmpty())
            u.pkey = r.s("pkey");
        device(u, r);
        u.lastSeen = now();
        return res("success", "msg", "", "auth_key", u.authKey, "nickname", u.nickname, "age", u.age, "point", u.point,
                "sex", u.sex, "level", u.level, "profile_img_url", u.img, "profile_msg", u.msg, "location", u.location,
                "allow_gift", u.allowGift, "allow_video", u.allowVideo, "payable", u.payable,
                "rsacode", st.conf.get("rsacode"), "video_max_delay", st.conf.get("video_max_delay"),
                "week_point", st.conf.get("week_point"), "daily_point", st.conf.get("daily_point"),
                "balloon_list", st.conf.get("balloon_list"), "balloon_point", st.conf.get("balloon_point"));
    }

    private void device(User u, Req r) {
        u.uuid = r.s("uuid");
        if (r.p.containsKey("account_email")) u.email = r.s("account_email");
        if (r.p.containsKey("hp")) u.hp = r.s("hp");
        if (r.p.containsKey("hp_model")) u.hpModel = r.s("hp_model");
        if (r.p.containsKey("androidversion")) u.androidVersion = r.s("androidversion");
        u.lang = r.s("lang");
        u.appVersion = r.s("app_version");
    }

    private JSONObject updateProfile(Req r) throws JSONException {
        User u = active(r.s("id"));
        if (u == null || r.s("nickname").trim().isEmpty())
            return res("fail");
        if (nickTaken(r.s("nickname").trim(), u.id))
            return res("exist");
        u.nickname = r.s("nickname").trim();
        u.age = r.s("age");
        u.msg = r.s("msg");
        return res("success");
    }

    private JSONObject profileInfo(Req r) throws JSONException {
        User u = active(r.s("id"));
        if (u == null)
            return res("fail");
        return res("success", "nickname", u.nickname, "age", u.age, "sex", u.sex, "profile_img_url", u.img,
                "ulike", likesOf(u.id), "img_confirm", u.imgConfirm, "latitude", u.lat, "longitude", u.lon,
                "profile_msg", u.msg, "level", u.level, "statevideo", u.statevideo);
    }

    private JSONObject updateLocation(Req r) throws JSONException {
        User u = active(r.s("id"));
        if (u == null)
            return res("fail");
        u.location = r.s("location");
        u.city1 = r.s("city1");
        u.city2 = r.s("city2");
        u.lat = numeric(r.s("latitude"));
        u.lon = numeric(r.s("longitude"));
        return res("success");
    }

    private JSONObject leave(Req r) throws JSONException {
        User u = active(r.s("id"));
        if (u == null || u.pseudo)
            return res("fail");
        u.left = true;
        u.statevideo = "0";
        for (Iterator<Rel> it = st.rels.iterator(); it.hasNext(); ) {
            Rel x = it.next();
            if (x.id.equals(u.id) || x.peer.equals(u.id))
                it.remove();
        }
        for (Iterator<String> it = st.likes.iterator(); it.hasNext(); ) {
            String[] pair = it.next().split("\n");
            if (pair[0].equals(u.id) || pair[1].equals(u.id))
                it.remove();
        }
        for (Iterator<Alarm> it = st.alarms.iterator(); it.hasNext(); ) {
            Alarm a = it.next();
            if (a.callee.equals(u.id) || a.caller.equals(u.id))
                it.remove();
        }
        return res("success");
    }

    private JSONObject profileUpload(Req r) throws JSONException {
        if (r.upload == null || r.upload.length == 0)
            return res("fail", "profile_img_url", "");
        String url = server.storeFile(r.s("profile_name").isEmpty() ? r.uploadName : r.s("profile_name"), r.upload);
        User u = active(r.s("id"));
        if ("after".equals(r.s("mode")) && u != null) {
            u.img = url;
            u.imgConfirm = "1";
        }
        return res("success", "profile_img_url", url);
    }

    // ---- points ----

    private JSONObject pointSetting() throws JSONException {
        JSONObject o = res("success");
        for (String k : new String[]{"audio", "video", "chat", "photo", "msg"}) {
            o.put("price_" + k, st.conf.get("price_" + k));
            o.put("reward_" + k, st.conf.get("reward_" + k));
        }
        return o;
    }

    private JSONObject payChat(Req r) throws JSONException {
        User me = active(r.s("myId"));
        if (me == null)
            return res("fail", "data", 0);
        int count = 0;
        for (Msg m : st.msgs) {
            if (m.from.equals(r.s("peerId")) && m.to.equals(me.id) && "wait".equals(m.payState)) {
                m.payState = "paid";
                count++;
            }
        }
        long amount = reward("chat") * count;
        if (amount > 0)
            addPoint(me, amount, "chat", r.s("peerNick") + ",");
        return res("success", "data", amount);
    }

    private JSONObject inappItems() throws JSONException {
        JSONArray a = new JSONArray();
        for (Item i : st.items)
            a.put(obj("inappId", i.inappId, "point", i.point, "bonus", i.bonus, "price", i.price));
        return res("success", "items", a);
    }

    private JSONObject history(Req r) throws JSONException {
        List<History> l = new ArrayList<>();
        for (History h : st.history)
            if (h.id.equals(r.s("myId")))
                l.add(0, h);
        JSONArray a = new JSONArray();
        for (History h : page(l, r.s("page")))
            a.put(obj("ind", h.ind, "kind", h.kind, "states", h.states, "points", h.points, "after_points", h.after,
                    "event_time", fmt(h.time, "yyyy-MM-dd HH:mm:ss"), "memo", h.memo));
        return res(active(r.s("myId")) == null ? "fail" : "success", "total_page", totalPage(l.size()), "data", a);
    }

    /** Sends target2 as a paid text to every active user of the other sex (target1 unused). */
    private JSONObject groupMsg(Req r) throws JSONException, UnsupportedEncodingException {
        User me = active(r.s("myId"));
        if (me == null || r.s("target2").isEmpty())
            return res("fail", "point", me == null ? 0 : me.point);
        List<User> to = new ArrayList<>();
        for (User u : st.users.values())
            if (!u.left && !u.pseudo && !u.sex.equals(me.sex) && !blockedEither(me.id, u.id))
                to.add(u);
        long cost = num(st.conf.get("price_msg")) * to.size();
        if (me.point < cost)
            return res("notenough", "point", me.point);
        if (cost > 0)
            addPoint(me, -cost, "group_message", to.size() + ",");
        for (User u : to) {
            addMsg(me.id, u.id, "text", r.s("target2"), "", "no");
            server.push(u, chatPush(me, "send_chat_contents", "0"));
        }
        return res("success", "point", me.point);
    }

    private JSONObject purchase(Req r) throws JSONException {
        User u = active(r.s("id"));
        JSONObject info = new JSONObject(r.s("purchase_info"));
        String token = info.getString("purchaseToken");
        if (u == null)
            return res("fail");
        if (st.purchases.containsKey(token))
            return res("success");
        for (Item i : st.items) {
            if (i.inappId.equals(info.getString("productId"))) {
                st.purchases.put(token, u.id);
                addPoint(u, i.point + i.bonus, "purchase", i.inappId);
                return res("success");
            }
        }
        return res("fail");
    }

    private JSONObject attendance(Req r) throws JSONException {
        User u = active(r.s("id"));
        String today = fmt(now(), "yyyy-MM-dd");
        if (u == null || today.equals(u.lastAttendance))
            return res("already", "point", 0);
        u.lastAttendance = today;
        long p = num(st.conf.get("attendance_point"));
        addPoint(u, p, "attendance", "");
        return res("success", "point", p);
    }

    private JSONObject balloon(Req r) throws JSONException {
        User from = active(r.s("sendId"));
        User to = active(r.s("receiveId"));
        long count = num(r.s("balloon_count"));
        if (from == null || to == null || count <= 0)
            return res("fail");
        if (blocked(to.id, from.id))
            return res("userblock");
        String[] bp = st.conf.get("balloon_point").split(":");
        long cost = count * num(bp[0]);
        if (from.point < cost)
            return res("notenough");
        addPoint(from, -cost, "balloon", to.nickname + ",");
        long gain = count * num(bp[1]);
        addPoint(to, gain, "balloon", from.nickname + ",");
        rankAdd(to.id, gain);
        return res("success");
    }

    private JSONObject payCall(Req r) throws JSONException {
        Room room = st.rooms.get(r.s("room_id"));
        User earner = active(r.s("sendId"));
        User payer = active(r.s("receiveId"));
        if (room == null || room.ended || earner == null || payer == null)
            return res("offline");
        String kind = "audio".equals(r.s("call_type")) ? "audio" : "video";
        long times = Math.max(1, num(r.s("times")));
        long cost = num(st.conf.get("price_" + kind)) * times;
        if (payer.point < cost)
            return res("notenough");
        addPoint(payer, -cost, kind, earner.nickname + ",");
        addPoint(earner, reward(kind) * times, kind, payer.nickname + ",");
        return res("success");
    }

    /** A connected call minute: both sides score the call price in the rankings. */
    private JSONObject rankPoint(Req r) throws JSONException {
        Room room = st.rooms.get(r.s("room_id"));
        if (room == null || room.ended)
            return res("offline");
        String kind = "audio".equals(r.s("call_type")) ? "audio" : "video";
        long score = num(st.conf.get("price_" + kind)) * Math.max(1, num(r.s("times")));
        rankAdd(r.s("outId"), score);
        rankAdd(r.s("inId"), score);
        return res("success");
    }

    private JSONObject giftList() throws JSONException {
        JSONArray a = new JSONArray();
        for (Item g : st.gifts)
            a.put(obj("idx", g.inappId, "code", g.inappId, "title", g.inappId, "img", "", "price", g.price));
        return res("success", "giftList", a);
    }

    private JSONObject giftBuy(Req r) throws JSONException {
        User u = active(r.s("id"));
        for (Item g : st.gifts) {
            if (u != null && g.inappId.equals(r.s("code"))) {
                if (u.point < g.price)
                    return res("notenough", "msg", "");
                addPoint(u, -g.price, "gift", g.inappId);
                return res("success", "msg", "");
            }
        }
        return res("fail", "msg", "nogift");
    }

    // ---- chat ----

    private JSONObject sendMsg(Req r) throws JSONException, UnsupportedEncodingException {
        User me = active(r.s("id"));
        User peer = active(r.s("peer_id"));
        if (me == null || peer == null || r.s("content").isEmpty())
            return res("fail", "point", me == null ? 0 : me.point);
        if (blocked(peer.id, me.id))
            return res("userblock", "point", me.point);
        long price = num(st.conf.get("price_msg"));
        if (me.point < price)
            return res("notenough", "point", me.point);
        addPoint(me, -price, "msg_new", peer.nickname + ",");
        long gain = reward("msg");
        if (!peer.pseudo)
            addPoint(peer, gain, "msg_new", me.nickname + ",");
        addMsg(me.id, peer.id, "text", r.s("content"), "", "no");
        server.push(peer, chatPush(me, "send_chat_contents", String.valueOf(peer.pseudo ? 0 : gain)));
        return res("success", "point", me.point);
    }

    private JSONObject sendChat(Req r) throws JSONException {
        User me = active(r.s("id"));
        User peer = active(r.s("peer_id"));
        if (me == null || peer == null)
            return res("fail", "msg", "");
        if (blocked(peer.id, me.id)) // a balloon is already paid: its chat line is dropped and msg "block" skips the push
            return res("balloon_send".equals(r.s("kind")) ? "success" : "userblock", "msg", "block");
        boolean wait = "wait".equals(r.s("pay_type"));
        if (wait && num(me.level) < 5) {
            long price = num(st.conf.get("price_chat"));
            if (me.point < price)
                return res("notenough", "msg", "");
            addPoint(me, -price, "chat", r.s("peerNick").isEmpty() ? peer.nickname + "," : r.s("peerNick") + ",");
        }
        String kind = r.s("kind").isEmpty() ? "text" : r.s("kind");
        addMsg(me.id, peer.id, kind, r.s("content"), "", wait ? "wait" : "no");
        return res("success", "msg", "");
    }

    private JSONObject sendPhoto(Req r) throws JSONException {
        User me = active(r.s("id"));
        User peer = active(r.s("peer_id"));
        if (me == null || peer == null || r.upload == null || r.upload.length == 0)
            return res("fail", "msg", "");
        if (blocked(peer.id, me.id))
            return res("userblock", "msg", "block");
        long price = "m".equals(me.sex) && "f".equals(peer.sex) ? num(st.conf.get("price_photo")) : 0;
        if (me.point < price)
            return res("notenough", "msg", "");
        String url = server.storeFile(r.s("photo_name").isEmpty() ? r.uploadName : r.s("photo_name"), r.upload);
        if (price > 0) {
            addPoint(me, -price, "photo", peer.nickname + ",");
            addPoint(peer, reward("photo"), "photo", me.nickname + ",");
        }
        addMsg(me.id, peer.id, "photo", "", url, "no");
        return res("success", "msg", "");
    }

    private JSONObject getChat(Req r) throws JSONException {
        User me = active(r.s("id"));
        User peer = st.users.get(r.s("peer_id"));
        if (me == null || peer == null)
            return res("fail", "first_ind", 0, "last_ind", 0, "chatList", new JSONArray());
        List<Msg> room = roomMsgs(me.id, peer.id); // oldest first
        for (Msg m : room)
            if (m.to.equals(me.id))
                m.read = true;
        long first = num(r.s("first_ind"));
        long last = num(r.s("last_ind"));
        List<Msg> out = new ArrayList<>(); // newest first
        long firstOut, lastOut;
        if ("before".equals(r.s("kind"))) {
            for (int i = room.size() - 1; i >= 0 && out.size() < PAGE; i--)
                if (room.get(i).ind < first)
                    out.add(room.get(i));
            firstOut = out.isEmpty() ? first : out.get(out.size() - 1).ind;
            boolean more = !room.isEmpty() && room.get(0).ind < firstOut;
            lastOut = more ? firstOut : 0;
        } else if (last <= 0) {
            for (int i = room.size() - 1; i >= 0 && out.size() < PAGE; i--)
                out.add(room.get(i));
            firstOut = out.isEmpty() ? 0 : out.get(out.size() - 1).ind;
            lastOut = out.isEmpty() ? 0 : out.get(0).ind;
        } else {
            for (int i = room.size() - 1; i >= 0 && room.get(i).ind > last; i--)
                out.add(room.get(i));
            firstOut = first;
            lastOut = out.isEmpty() ? last : Math.max(last, out.get(0).ind);
        }
        JSONArray a = new JSONArray();
        for (Msg m : out)
            a.put(obj("ind", m.ind, "id", me.id, "peer_id", peer.id, "type", m.type,
                    "kind", m.from.equals(me.id) ? "send" : "receive", "peer_nickname", peer.nickname,
                    "peer_profile_img_url", peer.img, "peer_profile_thumb_url", peer.img, "content", m.content,
                    "read", m.read ? "0" : "1", "photo_url", m.photoUrl, "wtime", fmt(m.time, "MM월 dd일HH:mm")));
        return res("success", "first_ind", firstOut, "last_ind", lastOut, "chatList", a);
    }

    private JSONObject roomList(Req r) throws JSONException {
        User me = active(r.s("id"));
        if (me == null)
            return res("fail", "total_page", 0, "roomList", new JSONArray());
        Map<String, Msg> lastOf = new LinkedHashMap<>();
        for (int i = st.msgs.size() - 1; i >= 0; i--) {
            Msg m = st.msgs.get(i);
            String peer = m.from.equals(me.id) ? m.to : m.to.equals(me.id) ? m.from : null;
            if (peer == null || lastOf.containsKey(peer) || m.ind <= hidden(me.id, peer))
                continue;
            User p = st.users.get(peer);
            boolean friend = hasRel(me.id, peer, "friend");
            if (p == null || (p.left && !p.pseudo) || ("1".equals(r.s("is_friend")) && !friend))
                continue;
            lastOf.put(peer, m);
        }
        List<String> peers = new ArrayList<>(lastOf.keySet());
        JSONArray a = new JSONArray();
        for (String peerId : page(peers, r.s("page"))) {
            User p = st.users.get(peerId);
            Msg m = lastOf.get(peerId);
            int unread = unread(me.id, peerId);
            a.put(obj("id", me.id, "peer_id", peerId, "kind", m.from.equals(me.id) ? "send" : "receive",
                    "peer_nickname", p.nickname, "peer_sex", p.sex, "peer_age", p.age, "peer_location", p.location,
                    "peer_profile_img_url", p.img, "content", m.content, "wtime", fmt(m.time, "MM월 dd일HH:mm"),
                    "read_count", unread, "before", before(m.time), "ulike", likesOf(peerId),
                    "admin_noread", "admin".equals(peerId) ? unread : 0,
                    "is_friend", hasRel(me.id, peerId, "friend") ? "1" : "0", "img_confirm", p.imgConfirm,
                    "latitude", p.lat, "longitude", p.lon, "type", m.type));
        }
        return res("success", "total_page", totalPage(peers.size()), "roomList", a);
    }

    private JSONObject roomOut(String id, String peerId) throws JSONException {
        User me = active(id);
        if (me == null)
            return res("fail");
        long max = 0;
        for (Msg m : roomMsgs(id, peerId))
            max = Math.max(max, m.ind);
        st.hiddenUpTo.put(id + "\n" + peerId, max);
        Map<String, String> d = new HashMap<>();
        d.put("type", "chat_room_out");
        d.put("calluserid", id);
        server.push(st.users.get(peerId), d);
        return res("success");
    }

    private JSONObject roomOutAll(Req r) throws JSONException {
        String id = r.s("id");
        List<String> peers = new ArrayList<>();
        for (Msg m : st.msgs) {
            String peer = m.from.equals(id) ? m.to : m.to.equals(id) ? m.from : null;
            if (peer != null && !peers.contains(peer) && m.ind > hidden(id, peer))
                peers.add(peer);
        }
        for (String p : peers)
            roomOut(id, p);
        return res(active(id) == null ? "fail" : "success");
    }

    private JSONObject readAll(Req r) throws JSONException {
        for (Msg m : st.msgs)
            if (m.to.equals(r.s("id")))
                m.read = true;
        return res("success");
    }

    private JSONObject relay(Req r) throws JSONException, UnsupportedEncodingException {
        User to = active(r.s("friendUserId"));
        if (to == null || blocked(to.id, r.s("calluserid")))
            return res("fail");
        Map<String, String> d = new HashMap<>();
        d.put("type", r.s("type"));
        d.put("calluserid", r.s("calluserid"));
        d.put("callnickname", URLEncoder.encode(r.s("callnickname"), "UTF-8"));
        d.put("callkind", r.s("callkind"));
        d.put("point", r.s("point"));
        d.put("age", r.s("calluserage"));
        d.put("sex", r.s("callusersex"));
        d.put("profile_img_url", r.s("calluserimg"));
        server.push(to, d);
        return res(to.pkey.isEmpty() ? "fail" : "success");
    }

    // ---- calls ----

    private JSONObject sendVideo(Req r) throws JSONException {
        User me = active(r.s("id"));
        User peer = active(r.s("peer_id"));
        if (me == null || peer == null || peer.pseudo)
            return res("fail", "msg", "");
        if (blocked(peer.id, me.id))
            return res("userblock", "msg", "block");
        if ("1".equals(peer.statevideo))
            return res("success", "msg", "videoing");
        if (!"y".equals(peer.allowVideo))
            return res("success", "msg", "not_video");
        String kind = "audio".equals(r.s("kind")) ? "audio" : "video";
        for (Iterator<Alarm> it = st.alarms.iterator(); it.hasNext(); ) {
            Alarm a = it.next();
            if (a.callee.equals(peer.id) && a.caller.equals(me.id))
                it.remove();
        }
        Alarm a = new Alarm();
        a.callee = peer.id;
        a.caller = me.id;
        a.mode = kind;
        a.time = now();
        st.alarms.add(a);
        Map<String, String> d = callPush(me, "request_" + kind + "_chat");
        d.put("id", me.id);
        server.push(peer, d);
        return res("success", "msg", "request");
    }

    private JSONObject receiveVideo(Req r) throws JSONException {
        User me = active(r.s("id"));
        User caller = active(r.s("peerid"));
        if (me == null || caller == null || r.s("videosockid").isEmpty())
            return res("fail");
        String kind = "audio".equals(r.s("kind")) ? "audio" : "video";
        Room room = new Room();
        room.roomId = r.s("videosockid");
        room.caller = caller.id;
        room.callee = me.id;
        room.mode = kind;
        st.rooms.put(room.roomId, room);
        for (Iterator<Alarm> it = st.alarms.iterator(); it.hasNext(); ) {
            Alarm a = it.next();
            if (a.callee.equals(me.id) && a.caller.equals(caller.id))
                it.remove();
        }
        Map<String, String> d = callPush(me, "response_" + kind + "_chat");
        d.put("videosockid", room.roomId);
        d.put("callkind", r.s("callkind"));
        server.push(caller, d);
        return res("success");
    }

    private JSONObject videoState(Req r) throws JSONException {
        String id = r.s("id"), peer = r.s("peerid");
        Room room = st.rooms.get(r.s("room_id"));
        if ("start".equals(r.s("kind"))) {
            if (r.s("room_id").isEmpty() || active(id) == null || active(peer) == null)
                return res("fail");
            if (room == null) {
                room = new Room();
                room.roomId = r.s("room_id");
                room.caller = "send".equals(r.s("req_res")) ? id : peer;
                room.callee = "send".equals(r.s("req_res")) ? peer : id;
                room.mode = r.s("chat_type");
                st.rooms.put(room.roomId, room);
            }
            room.active = true;
            room.ended = false;
            active(id).statevideo = "1";
            active(peer).statevideo = "1";
            return res("success");
        }
        if (room != null) {
            room.active = false;
            room.ended = true;
            room.seconds = num(r.s("proc_time"));
        }
        for (String u : new String[]{id, peer})
            if (active(u) != null)
                active(u).statevideo = "0";
        return res("success");
    }

    private JSONObject insertReview(Req r) throws JSONException {
        if (active(r.s("w_id")) == null || active(r.s("r_id")) == null)
            return res("fail");
        Review v = new Review();
        v.ind = st.seq++;
        v.wId = r.s("w_id");
        v.rId = r.s("r_id");
        v.review = r.s("review");
        v.stars = r.s("stars");
        v.seconds = String.valueOf(num(r.s("v_seconds")));
        v.time = now();
        st.reviews.add(v);
        return res("success");
    }

    // ---- lists ----

    private JSONObject liveList(Req r) throws JSONException {
        User me = active(r.s("id"));
        String sex = r.s("filter1").contains("남") ? "m" : r.s("filter1").contains("여") ? "f"
                : me != null && "m".equals(me.sex) ? "f" : "m";
        List<User> l = others(me, sex);
        final boolean popular = r.s("filter3").contains("인기");
        Collections.sort(l, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                if (popular && likesOf(a.id) != likesOf(b.id))
                    return likesOf(b.id) - likesOf(a.id);
                return Long.compare(b.lastSeen, a.lastSeen);
            }
        });
        JSONArray a = new JSONArray();
        for (User u : page(l, r.s("page")))
            a.put(userRow(u));
        return res("success", "total_page", totalPage(l.size()), "boardList", a);
    }

    private JSONObject recomList(Req r) throws JSONException {
        User me = active(r.s("id"));
        List<User> l = others(me, "m".equals(r.s("sex")) ? "m" : "f");
        long[] today = period("day")[0];
        final Map<String, Long> score = scores(today[0], today[1]);
        Collections.sort(l, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int c = Long.compare(get(score, b.id), get(score, a.id));
                return c != 0 ? c : Long.compare(b.lastSeen, a.lastSeen);
            }
        });
        JSONArray a = new JSONArray();
        for (User u : l.subList(0, Math.min(PAGE, l.size())))
            a.put(userRow(u));
        return res("success", "rankingList", a);
    }

    private JSONObject rankingList(Req r) throws JSONException {
        String label = r.s("sex").toLowerCase(Locale.ROOT);
        String sex = label.contains("남") || label.equals("m") || label.startsWith("man") || label.startsWith("male")
                || label.startsWith("men") ? "m" : "f";
        long[][] p = period(r.s("period"));
        List<String> now = ranking(sex, p[0]);
        List<String> prev = ranking(sex, p[1]);
        Map<String, Long> score = scores(p[0][0], p[0][1]);
        JSONArray a = new JSONArray();
        for (String id : now) {
            JSONObject row = userRow(st.users.get(id));
            row.put("point", String.valueOf(get(score, id)));
            row.put("prev_rank", String.valueOf(prev.indexOf(id) + 1));
            a.put(row);
        }
        return res("success", "start_date", fmt(p[0][0], "yyyy.MM.dd"), "end_date", fmt(p[0][1] - 1, "yyyy.MM.dd"),
                "user_list", a);
    }

    private JSONObject setLike(Req r) throws JSONException {
        User me = active(r.s("id"));
        User peer = active(r.s("peer_id"));
        if (me == null || peer == null || me == peer)
            return res("fail");
        return res(st.likes.add(me.id + "\n" + peer.id) ? "success" : "exist");
    }

    private JSONObject jjimList(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (String pair : st.likes) {
            String[] ab = pair.split("\n");
            User u = active(ab[1]);
            if (ab[0].equals(r.s("id")) && u != null) {
                JSONObject row = userRow(u);
                row.put("score", String.valueOf(likesOf(u.id)));
                a.put(row);
            }
        }
        return res("success", "jjimList", a);
    }

    private JSONObject alarmList(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = st.alarms.size() - 1; i >= 0; i--) {
            Alarm al = st.alarms.get(i);
            User u = active(al.caller);
            if (!al.callee.equals(r.s("id")) || u == null)
                continue;
            JSONObject row = userRow(u);
            row.put("wtime", fmt(al.time, "yyyy-MM-dd HH:mm"));
            row.put("kind", al.mode);
            if (u.img.isEmpty())
                row.put("profile_img_url", server.fileUrl("default.png"));
            a.put(row);
        }
        return res("success", "req_list", a);
    }

    private JSONObject talkList(Req r) throws JSONException {
        final User me = active(r.s("id"));
        String cond = r.s("condition");
        String loc = !r.s("location").isEmpty() ? r.s("location") : me == null ? "" : me.location;
        final double lat = Double.parseDouble(numeric(r.s("latitude")).equals("0") && me != null ? me.lat : numeric(r.s("latitude")));
        final double lon = Double.parseDouble(numeric(r.s("longitude")).equals("0") && me != null ? me.lon : numeric(r.s("longitude")));
        List<Post> l = new ArrayList<>();
        for (int i = st.posts.size() - 1; i >= 0; i--) {
            Post p = st.posts.get(i);
            User author = active(p.author);
            if (author == null || (me != null && blockedEither(me.id, author.id)))
                continue;
            if ("district".equals(cond) && (loc.isEmpty() || !loc.equals(p.location)))
                continue;
            if ("city".equals(cond) && (me == null || me.city1.isEmpty() || !me.city1.equals(p.city1)))
                continue;
            if ("near".equals(cond) && (Double.parseDouble(p.lat) == 0 && Double.parseDouble(p.lon) == 0))
                continue;
            if ("me".equals(cond) && (me == null || !me.id.equals(p.author)))
                continue;
            l.add(p);
        }
        if ("near".equals(cond)) {
            Collections.sort(l, new Comparator<Post>() {
                @Override
                public int compare(Post a, Post b) {
                    return Double.compare(dist(lat, lon, a), dist(lat, lon, b));
                }
            });
        }
        JSONArray a = new JSONArray();
        for (Post p : page(l, r.s("page"))) {
            User u = st.users.get(p.author);
            a.put(obj("ind", p.ind, "id", u.id, "nickname", u.nickname, "sex", u.sex, "age", u.age,
                    "location", p.location, "content", p.content, "photo_url", p.photoUrl, "img_confirm", "1",
                    "wtime", fmt(p.time, "yyyy-MM-dd HH:mm"), "hit_count", p.hit, "recommend_count", p.recommend,
                    "allow_chat", p.allowChat, "before", before(p.time), "profile_img_url", u.img,
                    "pro_img_confirm", u.imgConfirm, "latitude", p.lat, "longitude", p.lon));
        }
        return res("success", "total_page", totalPage(l.size()), "boardList", a);
    }

    private JSONObject writeTalk(Req r) throws JSONException {
        User u = active(r.s("id"));
        if (u == null || u.pseudo || r.s("content").trim().isEmpty())
            return res("fail", "msg", "");
        boolean first = true;
        for (Post p : st.posts)
            first &= !p.author.equals(u.id);
        Post p = new Post();
        p.ind = st.seq++;
        p.author = u.id;
        p.content = r.s("content");
        p.location = r.s("location").isEmpty() ? u.location : r.s("location");
        p.city1 = u.city1;
        p.lat = numeric(r.s("latitude")).equals("0") ? u.lat : numeric(r.s("latitude"));
        p.lon = numeric(r.s("longitude")).equals("0") ? u.lon : numeric(r.s("longitude"));
        if (r.upload != null && r.upload.length > 0)
            p.photoUrl = server.storeFile(r.s("photo_name").isEmpty() ? r.uploadName : r.s("photo_name"), r.upload);
        p.time = now();
        st.posts.add(p);
        if (first)
            addPoint(u, num(st.conf.get("first_write_point")), "first_write_community", "");
        return res("success", "msg", "");
    }

    private JSONObject deleteTalk(Req r) throws JSONException {
        for (Iterator<Post> it = st.posts.iterator(); it.hasNext(); ) {
            Post p = it.next();
            if (String.valueOf(p.ind).equals(r.s("ind")) && p.author.equals(r.s("id"))) {
                it.remove();
                return res("success");
            }
        }
        return res("fail");
    }

    private JSONObject noticeList(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        long cnt = r.s("cnt").isEmpty() ? PAGE : num(r.s("cnt"));
        for (int i = st.notices.size() - 1; i >= 0 && a.length() < cnt; i--) {
            Notice n = st.notices.get(i);
            if ((n.sex.isEmpty() || n.sex.equals(r.s("gender"))) && (n.level.isEmpty() || n.level.equals(r.s("level"))))
                a.put(obj("ind", n.ind, "content", n.content, "time", fmt(n.time, "yyyy-MM-dd")));
        }
        return res("success", "noticeList", a);
    }

    private JSONObject eventList() throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = st.events.size() - 1; i >= 0; i--) {
            Event e = st.events.get(i);
            a.put(obj("ind", e.ind, "status", e.status, "target_url", server.url() + "/event/" + e.ind,
                    "img_url", server.fileUrl(e.imgFile), "time", fmt(e.time, "yyyy-MM-dd")));
        }
        return res("success", "eventList", a);
    }

    /** The page an event's target_url opens. */
    String eventPage(String ind) {
        for (Event e : st.events)
            if (String.valueOf(e.ind).equals(ind))
                return "<html><body><img src=\"" + server.fileUrl(e.imgFile) + "\"><p>" + e.content + "</p></body></html>";
        return "<html><body></body></html>";
    }

    private JSONObject reviewList(Req r) throws JSONException {
        User peer = active(r.s("id"));
        JSONArray a = new JSONArray();
        double sum = 0;
        int n = 0;
        for (int i = st.reviews.size() - 1; i >= 0; i--) {
            Review v = st.reviews.get(i);
            if (!v.rId.equals(r.s("id")))
                continue;
            sum += Double.parseDouble(numeric(v.stars));
            n++;
            User w = st.users.get(v.wId);
            if (a.length() < 21)
                a.put(obj("id", v.wId, "nickname", w.nickname, "pro_img_url", w.img, "stars", v.stars,
                        "review", v.review, "seconds", v.seconds, "wdate", fmt(v.time, "yyyy-MM-dd")));
        }
        return res(peer == null ? "fail" : "success", "reviewList", a, "msg", peer == null ? "" : peer.msg,
                "before", peer == null ? "" : before(peer.lastSeen), "all_score", String.format(Locale.US, "%.1f", sum),
                "avg", String.format(Locale.US, "%.1f", n == 0 ? 0 : sum / n));
    }

    private JSONObject reviewScore(Req r) throws JSONException {
        User peer = active(r.s("peer_id"));
        double sum = 0;
        int n = 0;
        for (Review v : st.reviews) {
            if (v.rId.equals(r.s("peer_id"))) {
                sum += Double.parseDouble(numeric(v.stars));
                n++;
            }
        }
        return res(peer == null ? "fail" : "success", "avg", String.format(Locale.US, "%.1f", n == 0 ? 0 : sum / n),
                "ulike_count", likesOf(r.s("peer_id")),
                "ulike_status", st.likes.contains(r.s("id") + "\n" + r.s("peer_id")) ? "1" : "0",
                "level", peer == null ? "1" : peer.level);
    }

    private JSONObject friendList(Req r) throws JSONException {
        String kind = "block".equals(r.s("stype")) ? "block" : "friend";
        List<Rel> l = new ArrayList<>();
        for (int i = st.rels.size() - 1; i >= 0; i--) {
            Rel x = st.rels.get(i);
            if (x.id.equals(r.s("id")) && x.kind.equals(kind) && active(x.peer) != null)
                l.add(x);
        }
        JSONArray a = new JSONArray();
        for (Rel x : page(l, r.s("page"))) {
            JSONObject row = userRow(st.users.get(x.peer));
            row.put("ind", String.valueOf(x.ind));
            a.put(row);
        }
        return res(active(r.s("id")) == null ? "fail" : "success", "total_page", totalPage(l.size()), "friendList", a);
    }

    private JSONObject addRel(String id, String peerId, String kind) throws JSONException {
        User me = active(id);
        User peer = active(peerId);
        if (me == null || peer == null || me == peer)
            return res("fail");
        if (hasRel(id, peerId, kind))
            return res("exist");
        Rel x = new Rel();
        x.ind = st.seq++;
        x.id = id;
        x.peer = peerId;
        x.kind = kind;
        st.rels.add(x);
        if ("block".equals(kind)) {
            Map<String, String> d = new HashMap<>();
            d.put("type", "block_add");
            d.put("calluserid", id);
            server.push(peer, d);
        }
        return res("success");
    }

    private JSONObject deleteFriend(Req r) throws JSONException {
        for (Iterator<Rel> it = st.rels.iterator(); it.hasNext(); ) {
            Rel x = it.next();
            if (x.id.equals(r.s("id")) && x.peer.equals(r.s("peer_id")) && "friend".equals(x.kind)) {
                it.remove();
                return res("success");
            }
        }
        return res("fail");
    }

    private JSONObject clearBlock(Req r) throws JSONException {
        for (Iterator<Rel> it = st.rels.iterator(); it.hasNext(); ) {
            Rel x = it.next();
            User owner = st.users.get(x.id);
            if (String.valueOf(x.ind).equals(r.s("ind")) && "block".equals(x.kind)
                    && (r.s("uuid").isEmpty() || owner.uuid.equals(r.s("uuid")))) {
                it.remove();
                return res("success");
            }
        }
        return res("fail");
    }

    // ---- refunds ----

    private JSONObject refundList(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = st.refunds.size() - 1; i >= 0; i--) {
            Refund f = st.refunds.get(i);
            if (f.id.equals(r.s("myId")))
                a.put(obj("ind", f.ind, "value_bank_account", f.bank + " " + f.account, "point", f.point,
                        "refund_point", f.refundPoint, "event_time", fmt(f.time, "yyyy-MM-dd HH:mm:ss"),
                        "refund_time", "", "status", f.status));
        }
        return res(active(r.s("myId")) == null ? "fail" : "success", "data", a);
    }

    private JSONObject requestRefund(Req r) throws JSONException {
        User u = active(r.s("myId"));
        long p = num(r.s("requestPoint"));
        if (u == null || p < num(st.conf.get("back_min_value")) * 10000 || p > u.point || pending(u.id) > 0)
            return res("fail");
        addPoint(u, -p, "refund", "");
        Refund f = new Refund();
        f.ind = st.seq++;
        f.id = u.id;
        f.point = p;
        f.refundPoint = Math.round(p * Double.parseDouble(st.conf.get("back_percent")) / 100);
        f.bank = r.s("bank");
        f.account = r.s("account");
        f.name = r.s("name");
        f.jumin1 = r.s("jumin1");
        f.jumin2 = r.s("jumin2");
        f.tel = r.s("tel");
        f.time = now();
        st.refunds.add(f);
        return res("success");
    }

    private JSONObject refundInfo(Req r) throws JSONException {
        Refund last = null;
        for (Refund f : st.refunds)
            if (f.id.equals(r.s("myId")))
                last = f;
        return res(active(r.s("myId")) == null ? "fail" : "success", "refunding", pending(r.s("myId")),
                "last_bank", last == null ? JSONObject.NULL : last.bank, "last_bank_account", last == null ? JSONObject.NULL : last.account,
                "last_name", last == null ? JSONObject.NULL : last.name, "last_jumin2", last == null ? JSONObject.NULL : last.jumin2);
    }

    private long pending(String id) {
        long sum = 0;
        for (Refund f : st.refunds)
            if (f.id.equals(id) && "wait".equals(f.status))
                sum += f.point;
        return sum;
    }

    // ---- helpers ----

    private User active(String id) {
        User u = st.users.get(id);
        return u == null || u.left ? null : u;
    }

    private boolean nickTaken(String nick, String exceptId) {
        for (User u : st.users.values())
            if (!u.left && !u.id.equals(exceptId) && u.nickname.equals(nick))
                return true;
        return false;
    }

    private boolean hasRel(String id, String peer, String kind) {
        for (Rel x : st.rels)
            if (x.id.equals(id) && x.peer.equals(peer) && x.kind.equals(kind))
                return true;
        return false;
    }

    /** owner has blocked peer. */
    private boolean blocked(String owner, String peer) {
        return hasRel(owner, peer, "block");
    }

    private boolean blockedEither(String a, String b) {
        return blocked(a, b) || blocked(b, a);
    }

    private int likesOf(String id) {
        int n = 0;
        for (String pair : st.likes)
            if (pair.endsWith("\n" + id))
                n++;
        return n;
    }

    /** Active, real users of the given sex other than me, minus blocked pairs. */
    private List<User> others(User me, String sex) {
        List<User> l = new ArrayList<>();
        for (User u : st.users.values())
            if (!u.left && !u.pseudo && u.sex.equals(sex) && (me == null || (u != me && !blockedEither(me.id, u.id))))
                l.add(u);
        return l;
    }

    /** True when dotted version a is below b (missing or non-numeric parts count as 0). */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d < 0;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject userRow(User u) throws JSONException {
        return obj("ind", u.ind, "id", u.id, "nickname", u.nickname, "sex", u.sex, "age", u.age,
                "location", u.location, "profile_msg", u.msg, "profile_img_url", u.img, "pro_img_url", u.img,
                "img_confirm", u.imgConfirm, "statevideo", u.statevideo, "allow_video", u.allowVideo,
                "latitude", u.lat, "longitude", u.lon, "ulike", likesOf(u.id), "level", u.level);
    }

    private long hidden(String viewer, String peer) {
        Long h = st.hiddenUpTo.get(viewer + "\n" + peer);
        return h == null ? 0 : h;
    }

    /** The messages between me and peer that me still sees, oldest first. */
    private List<Msg> roomMsgs(String me, String peer) {
        long h = hidden(me, peer);
        List<Msg> l = new ArrayList<>();
        for (Msg m : st.msgs)
            if (m.ind > h && ((m.from.equals(me) && m.to.equals(peer)) || (m.from.equals(peer) && m.to.equals(me))))
                l.add(m);
        return l;
    }

    private boolean roomOpen(String a, String b) {
        for (Msg m : roomMsgs(a, b))
            if (m.ind > hidden(b, a))
                return true;
        return false;
    }

    /** Unread messages to me, from peer or (peer null) from anyone, in rooms me still sees. */
    private int unread(String me, String peer) {
        int n = 0;
        for (Msg m : st.msgs)
            if (m.to.equals(me) && !m.read && (peer == null || m.from.equals(peer)) && m.ind > hidden(me, m.from))
                n++;
        return n;
    }

    private void addMsg(String from, String to, String type, String content, String photoUrl, String payState) {
        Msg m = new Msg();
        m.ind = st.seq++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.content = content;
        m.photoUrl = photoUrl;
        m.payState = payState;
        m.time = now();
        st.msgs.add(m);
    }

    private Map<String, String> chatPush(User from, String type, String point) throws UnsupportedEncodingException {
        Map<String, String> d = new HashMap<>();
        d.put("type", type);
        d.put("calluserid", from.id);
        d.put("callnickname", URLEncoder.encode(from.nickname, "UTF-8"));
        d.put("callkind", "");
        d.put("point", point);
        d.put("age", from.age);
        d.put("sex", from.sex);
        d.put("profile_img_url", from.img);
        return d;
    }

    /** request_/response_ pushes: the nickname is shown as sent, so it is not URL-encoded. */
    private Map<String, String> callPush(User from, String type) {
        Map<String, String> d = new HashMap<>();
        d.put("type", type);
        d.put("calluserid", from.id);
        d.put("callnickname", from.nickname);
        d.put("age", from.age);
        d.put("sex", from.sex);
        d.put("profile_img_url", from.img);
        d.put("img_confirm", from.imgConfirm);
        return d;
    }

    private void addPoint(User u, long delta, String kind, String memo) {
        u.point += delta;
        History h = new History();
        h.ind = st.seq++;
        h.id = u.id;
        h.kind = kind;
        h.states = delta < 0 ? "out" : "in";
        h.points = Math.abs(delta);
        h.after = u.point;
        h.time = now();
        h.memo = memo;
        st.history.add(h);
    }

    private long reward(String kind) {
        return Math.round(num(st.conf.get("price_" + kind)) * Double.parseDouble(st.conf.get("reward_" + kind)) / 100);
    }

    private void rankAdd(String id, long amount) {
        RankEvent e = new RankEvent();
        e.id = id;
        e.time = now();
        e.amount = amount;
        st.rank.add(e);
    }

    private Map<String, Long> scores(long from, long to) {
        Map<String, Long> m = new HashMap<>();
        for (RankEvent e : st.rank)
            if (e.time >= from && e.time < to)
                m.put(e.id, get(m, e.id) + e.amount);
        return m;
    }

    /** Ids of users of the sex with a score in [range[0], range[1]), best first. */
    private List<String> ranking(String sex, long[] range) {
        final Map<String, Long> m = scores(range[0], range[1]);
        List<String> l = new ArrayList<>();
        for (String id : m.keySet())
            if (active(id) != null && active(id).sex.equals(sex) && m.get(id) > 0)
                l.add(id);
        Collections.sort(l, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Long.compare(m.get(b), m.get(a));
            }
        });
        return l;
    }

    /** {period range, previous range}, each {from, to} in epoch ms; today, last week or (default) this week. */
    private static long[][] period(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        if (l.contains("오늘") || l.contains("일간") || l.contains("today") || l.equals("day"))
            return new long[][]{{ms(today), ms(today.plusDays(1))}, {ms(today.minusDays(1)), ms(today)}};
        if (l.contains("지난") || l.contains("last") || l.contains("전주"))
            return new long[][]{{ms(monday.minusDays(7)), ms(monday)}, {ms(monday.minusDays(14)), ms(monday.minusDays(7))}};
        return new long[][]{{ms(monday), ms(monday.plusDays(7))}, {ms(monday.minusDays(7)), ms(monday)}};
    }

    private static long ms(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static double dist(double lat, double lon, Post p) {
        double dLat = Math.toRadians(Double.parseDouble(p.lat) - lat);
        double dLon = Math.toRadians(Double.parseDouble(p.lon) - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(Double.parseDouble(p.lat))) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long get(Map<String, Long> m, String k) {
        Long v = m.get(k);
        return v == null ? 0 : v;
    }

    private static <T> List<T> page(List<T> l, String page) {
        int from = (int) Math.max(0, num(page)) * PAGE;
        return from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + PAGE));
    }

    private static int totalPage(int n) {
        return (n + PAGE - 1) / PAGE;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A number as text, "0" when the value isn't one. */
    private static String numeric(String s) {
        try {
            Double.parseDouble(s.trim());
            return s.trim();
        } catch (RuntimeException e) {
            return "0";
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String fmt(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date(t));
    }

    private static String before(long t) {
        long s = Math.max(0, (now() - t) / 1000);
        if (s < 60) return "방금 전";
        if (s < 3600) return (s / 60) + "분 전";
        if (s < 86400) return (s / 3600) + "시간 전";
        return (s / 86400) + "일 전";
    }

    private static JSONObject res(String result, Object... kv) throws JSONException {
        JSONObject o = obj(kv);
        o.put("result", result);
        return o;
    }

    /** Key/value pairs; scalars go out as strings, arrays, objects and JSON null as they are. */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.put((String) kv[i], v instanceof JSONArray || v instanceof JSONObject || v == JSONObject.NULL ? v : String.valueOf(v));
        }
        return o;
    }
}
