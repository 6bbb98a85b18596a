/*
 * Stand-in for the app's backend, which can't be had here: the in-memory state of the
 * replacement server (ApiServer), with the few records a fresh server must start with.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every record in plain mutable fields and collections, with no locking of its own. One
 * counter, seq, numbers users, notices and events alike, each taking the next value: after
 * construction the two pseudo users hold 1 and 2, the notice 3 and the event 4 (so its image name
 * is event_4.png). Every config value is a string, and some pack several numbers separated by
 * colons. The rsacode value is built from the construction time, so it differs between server
 * instances.
 */
class ApiServerState {

    static class User {
        long ind;
        String id, uuid = "", imei = "", email = "", hp = "", hpModel = "", androidVersion = "", lang = "", appVersion = "";
        String nickname = "", sex = "", age = "", msg = "", img = "", imgConfirm = "1";
        String location = "", city1 = "", city2 = "", lat = "0", lon = "0";
        long point;
        String level = "1", allowVideo = "y", allowGift = "y", payable = "0", statevideo = "0";
        String pkey = "", authKey = "", pid = "", blockMsg = "";
        boolean blocked, left, pseudo;
        long regTime, lastSeen;
        String lastAttendance = "";
    }

    static class Msg {
        long ind;
        String from, to, type, content, photoUrl = "", payState = "no";
        boolean read;
        long time;
    }

    static class Post {
        long ind;
        String author, content, photoUrl = "", location, city1, lat, lon, allowChat = "y";
        int hit, recommend;
        long time;
    }

    static class Rel {
        long ind;
        String id, peer, kind;
    }

    static class Alarm {
        String callee, caller, mode;
        long time;
    }

    static class Room {
        String roomId, caller, callee, mode;
        boolean active, ended;
        long seconds;
    }

    static class RankEvent {
        String id;
        long time, amount;
    }

    static class Review {
        long ind;
        String wId, rId, review, stars, seconds;
        long time;
    }

    static class History {
        long ind;
        String id, kind, states, memo;
        long points, after, time;
    }

    static class Refund {
        long ind;
        String id, bank, account, name, jumin1, jumin2, tel, status = "wait";
        long point, refundPoint, time;
    }

    static class Item {
        String inappId;
        int point, bonus, price;

        Item(String inappId, int point, int bonus, int price) {
            this.inappId = inappId;
            this.point = point;
            this.bonus = bonus;
            this.price = price;
        }
    }

    static class Notice {
        long ind;
        String content, sex = "", level = "";
        long time;
    }

    static class Event {
        long ind;
        String status, content, imgFile;
        long time;
    }

    long seq = 1;
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    /** "viewer\npeer" -> messages up to this ind are hidden for the viewer (chat_room_out). */
    final Map<String, Long> hiddenUpTo = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Rel> rels = new ArrayList<>();
    /** "id\npeer": id likes (jjim) peer. */
    final Set<String> likes = new LinkedHashSet<>();
    final List<Alarm> alarms = new ArrayList<>();
    final Map<String, Room> rooms = new HashMap<>();
    final List<RankEvent> rank = new ArrayList<>();
    final List<Review> reviews = new ArrayList<>();
    final List<History> history = new ArrayList<>();
    final List<Refund> refunds = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    /** purchaseToken -> user id. */
    final Map<String, String> purchases = new HashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    /** Gift catalogue for giftProc; nothing is sold yet. */
    final List<Item> gifts = new ArrayList<>();
    /** Reports, help-desk posts, crash logs and referrer logs, as the request fields. */
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<Map<String, String>> helpDesk = new ArrayList<>();
    final List<Map<String, String>> logs = new ArrayList<>();
    final Map<String, String> conf = new LinkedHashMap<>();

    ApiServerState() {
        long now = System.currentTimeMillis();
        pseudo("admin", now);
        pseudo("adminchat", now);

        conf.put("price_video", "900");
        conf.put("reward_video", "34");
        conf.put("price_audio", "600");
        conf.put("reward_audio", "34");
        conf.put("price_chat", "100");
        conf.put("reward_chat", "10");
        conf.put("price_photo", "200");
        conf.put("reward_photo", "50");
        conf.put("price_msg", "90");
        conf.put("reward_msg", "10");
        conf.put("signup_point", "300");
        conf.put("referral_point", "500");
        conf.put("attendance_point", "10");
        conf.put("first_write_point", "50");
        conf.put("time_paycall", "10");
        conf.put("latest_version", "1.0.0");
        conf.put("store_url", "market://details?id=com.valronix.day.cam");
        conf.put("upgrade_msg", "");
        conf.put("search_mode", "0");
        conf.put("video_max_delay", "10");
        conf.put("week_point", "30000:20000:10000");
        conf.put("daily_point", "3000:2000:1000");
        conf.put("balloon_list", "10:30:50:100:300:500");
        conf.put("balloon_point", "100:50");
        conf.put("rsacode", Long.toHexString(now) + "rsa");
        conf.put("back_percent", "60");
        conf.put("back_min_value", "3");

        items.add(new Item("point_1000", 1000, 0, 1100));
        items.add(new Item("point_3000", 3000, 300, 3300));
        items.add(new Item("point_5000", 5000, 1000, 5500));
        items.add(new Item("point_10000", 10000, 3000, 11000));

        Notice n = new Notice();
        n.ind = seq++;
        n.content = "서비스 이용 안내: 건전한 대화를 부탁드립니다.";
        n.time = now;
        notices.add(n);

        Event e = new Event();
        e.ind = seq++;
        e.status = "1";
        e.content = "출석 체크 이벤트";
        e.imgFile = "event_" + e.ind + ".png";
        e.time = now;
        events.add(e);
    }

    private void pseudo(String id, long now) {
        User u = new User();
        u.ind = seq++;
        u.id = id;
        u.nickname = id;
        u.pseudo = true;
        u.regTime = now;
        u.lastSeen = now;
        users.put(id, u);
    }
}
