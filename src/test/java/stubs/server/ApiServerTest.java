package stubs.server;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The replacement backend keeps real state: a chat from A reaches B and is paid for. */
public class ApiServerTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void chatFromAIsListedForBAndCharged() throws Exception {
        register("newevecamA", "A", "m");
        register("newevecamB", "B", "f");
        server.call("login.php", "login_mode", "gplay0503", "id", "newevecamB", "uuid", "B", "pkey", "push-B");
        long before = point("newevecamA");

        JSONObject sent = server.call("chatProc.php", "type", "send", "id", "newevecamA", "peer_id", "newevecamB",
                "kind", "text", "pay_type", "wait", "content", "안녕하세요", "peerNick", "nickB");
        assertEquals("success", sent.getString("result"));
        server.call("fcmProc.php", "type", "send_chat_contents", "callnickname", "nickA", "calluserid", "newevecamA",
                "callkind", "", "friendUserId", "newevecamB", "point", "0");

        JSONObject chat = server.call("chatProc.php", "type", "get_chat", "id", "newevecamB", "peer_id", "newevecamA",
                "kind", "after", "first_ind", "0", "last_ind", "0");
        JSONArray list = chat.getJSONArray("chatList");
        assertEquals(1, list.length());
        assertEquals("안녕하세요", list.getJSONObject(0).getString("content"));
        assertEquals("receive", list.getJSONObject(0).getString("kind"));
        assertEquals(before - 100, point("newevecamA"));

        List<Map<String, String>> pushes = server.takePushes("push-B");
        assertEquals(1, pushes.size());
        assertEquals("send_chat_contents", pushes.get(0).get("type"));
        assertEquals("newevecamA", pushes.get(0).get("calluserid"));
    }

    private void register(String id, String uuid, String sex) throws Exception {
        JSONObject r = server.call("accountProc.php", "type", "regist", "appid", "newevecam", "id", id, "uuid", uuid,
                "nickname", "nick" + uuid, "profile_img_url", "", "profile_msg", "", "age", "30", "location", "",
                "gender", sex, "pid", "");
        assertEquals("success", r.getString("result"));
    }

    private long point(String id) throws Exception {
        return Long.parseLong(server.call("accountProc.php", "type", "get_point_info", "id", id).getString("point"));
    }
}
