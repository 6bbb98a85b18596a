/*
 * Stand-in for the app's backend, which can't be had here: a replacement server built on
 * okhttp's MockWebServer, bound to 127.0.0.1, that answers every HttpService call from state
 * kept in memory. The app is pointed at it with the system property api.host = hostPort().
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class ApiServer {

    /** The repeating XOR key of the app's request encoding (EncryptMgr). */
    private static final byte[] KEY = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    /** Kept so the level set in start() holds: MockWebServer logs every request at INFO. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    /** An 8x8 PNG, served for the seeded event and as the avatar of users without a photo. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGN4mdWDFTEMLQkA4bp3wdFph1gAAAAASUVORK5CYII=";

    /** One decoded request: the fields of q and the optional "uploadfile" part. */
    static class Req {
        final Map<String, String> p;
        byte[] upload;
        String uploadName = "";

        Req(Map<String, String> p) {
            this.p = p;
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    private final ApiServerState state = new ApiServerState();
    private final ApiServerHandlers handlers = new ApiServerHandlers(this, state);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private volatile String rtcServerInfo = "";
    private int fileSeq = 1;
    /** While set, API replies wait for release(): a slow network, so a reply can arrive after the user moved on. */
    private volatile CountDownLatch gate;
    private final AtomicInteger held = new AtomicInteger();

    public ApiServer() {
        byte[] png = Base64.getDecoder().decode(PNG);
        files.put("default.png", png);
        fileTypes.put("default.png", "image/png");
        for (ApiServerState.Event e : state.events) {
            files.put(e.imgFile, png);
            fileTypes.put(e.imgFile, "image/png");
        }
    }

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        LOG.setLevel(Level.WARNING);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** "127.0.0.1:port", the value for the api.host system property. */
    public String hostPort() {
        return "127.0.0.1:" + server.getPort();
    }

    public String url() {
        return "http://" + hostPort();
    }

    /** The AppRTC room-server URL handed out by getUpdateInfo (rtc_server_info). */
    public void setRtcServerInfo(String url) {
        rtcServerInfo = url == null ? "" : url;
    }

    String rtcServerInfo() {
        return rtcServerInfo;
    }

    /** Removes and returns the push data messages queued for this push key (login pkey / sendFcmKey). */
    public List<Map<String, String>> takePushes(String pushKey) {
        synchronized (pushes) {
            List<Map<String, String>> l = pushes.remove(pushKey);
            return l == null ? new ArrayList<Map<String, String>>() : l;
        }
    }

    /** takePushes for the push key the user registered last. */
    public List<Map<String, String>> takePushesForUser(String userId) {
        String key;
        synchronized (state) {
            ApiServerState.User u = state.users.get(userId);
            key = u == null ? "" : u.pkey;
        }
        return takePushes(key);
    }

    /** The operator's side: the crash reports and install-referrer logs received, as their request fields. */
    public List<Map<String, String>> logs() {
        synchronized (state) {
            return new ArrayList<>(state.logs);
        }
    }

    /** The operator's side: blocks the user, so checkBlock and login answer "block" with this msg. */
    public void block(String userId, String msg) {
        synchronized (state) {
            ApiServerState.User u = state.users.get(userId);
            u.blocked = true;
            u.blockMsg = msg;
        }
    }

    /** The operator's side: a ranking score earned at an earlier time (requests only score now), for rank changes. */
    public void addRankScore(String userId, long amount, long time) {
        synchronized (state) {
            ApiServerState.RankEvent e = new ApiServerState.RankEvent();
            e.id = userId;
            e.amount = amount;
            e.time = time;
            state.rank.add(e);
        }
    }

    /** The operator's side: posts a notice for everyone. */
    public void addNotice(String content) {
        synchronized (state) {
            ApiServerState.Notice n = new ApiServerState.Notice();
            n.ind = state.seq++;
            n.content = content;
            n.time = System.currentTimeMillis();
            state.notices.add(n);
        }
    }

    /** The operator's side: publishes a newer version in the store; older apps are then told to upgrade. */
    public void publishVersion(String version, String message) {
        synchronized (state) {
            state.conf.put("latest_version", version);
            state.conf.put("upgrade_msg", message);
        }
    }

    /** The operator's side: posts an event banner with its status ("1" running, "2" ended, else preparing). */
    public void addEvent(String status, String content) {
        synchronized (state) {
            ApiServerState.Event e = new ApiServerState.Event();
            e.ind = state.seq++;
            e.status = status;
            e.content = content;
            e.imgFile = state.events.get(0).imgFile;
            e.time = System.currentTimeMillis();
            state.events.add(e);
        }
    }

    /** Holds every API reply from now until release(), as a slow network would. */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    /** The API requests now waiting for release(). */
    public int held() {
        return held.get();
    }

    /** Lets the held replies go. */
    public void release() {
        CountDownLatch g = gate;
        gate = null;
        if (g != null) g.countDown();
    }

    public void shutdown() throws IOException {
        release();
        server.shutdown();
    }

    /**
     * Plays a client: posts the key/value pairs to /api/file encoded as the app does
     * (form body, XOR, Base64, field q) and returns the parsed JSON reply.
     */
    public JSONObject call(String file, String... keyValues) throws IOException, JSONException {
        FormBody.Builder b = new FormBody.Builder();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            b.add(keyValues[i], keyValues[i + 1]);
        Buffer buf = new Buffer();
        b.build().writeTo(buf);
        FormBody body = new FormBody.Builder().add("q", encode(buf.readUtf8())).build();
        Request request = new Request.Builder().url(url() + "/api/" + file).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Queues a push for the user's registered push key; dropped when there is none. */
    void push(ApiServerState.User to, Map<String, String> data) {
        if (to == null || to.pkey.isEmpty())
            return;
        synchronized (pushes) {
            List<Map<String, String>> l = pushes.get(to.pkey);
            if (l == null)
                pushes.put(to.pkey, l = new ArrayList<>());
            l.add(data);
        }
    }

    /** Stores an upload and returns the URL it is served at. */
    synchronized String storeFile(String name, byte[] data) {
        String safe = (fileSeq++) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(safe, data);
        fileTypes.put(safe, "image/jpeg");
        return fileUrl(safe);
    }

    String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    private MockResponse handle(RecordedRequest r) {
        String path = r.getPath() == null ? "" : r.getPath();
        int qm = path.indexOf('?');
        if (qm >= 0)
            path = path.substring(0, qm);
        try {
            if ("GET".equals(r.getMethod()) && path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                byte[] data = files.get(name);
                if (data == null)
                    return new MockResponse().setResponseCode(404);
                return new MockResponse().setHeader("Content-Type", fileTypes.get(name)).setBody(new Buffer().write(data));
            }
            if ("GET".equals(r.getMethod()) && path.startsWith("/event/")) {
                String html;
                synchronized (state) {
                    html = handlers.eventPage(path.substring("/event/".length()));
                }
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
            }
            if (!"POST".equals(r.getMethod()) || !path.startsWith("/api/"))
                return json(404, new JSONObject().put("result", "fail").put("msg", "not found"));

            CountDownLatch g = gate;
            if (g != null) {
                held.incrementAndGet();
                g.await(20, TimeUnit.SECONDS);
                held.decrementAndGet();
            }
            byte[] body = r.getBody().readByteArray();
            String type = r.getHeader("Content-Type") == null ? "" : r.getHeader("Content-Type");
            Req req;
            if (type.startsWith("multipart/form-data")) {
                req = multipart(body, type);
            } else {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                req = new Req(parseForm(decode(form.get("q"))));
            }
            JSONObject reply;
            synchronized (state) {
                reply = handlers.handle(path.substring("/api/".length()), req);
            }
            return json(reply == null ? 404 : 200, reply == null ? new JSONObject().put("result", "fail").put("msg", "unknown") : reply);
        } catch (Exception e) {
            try {
                return json(500, new JSONObject().put("result", "fail").put("msg", e.toString()));
            } catch (JSONException je) {
                return new MockResponse().setResponseCode(500);
            }
        }
    }

    private static MockResponse json(int code, JSONObject o) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(o.toString());
    }

    /** Base64 (whitespace ignored), then XOR with the repeating key, as UTF-8 text. */
    static String decode(String q) {
        if (q == null)
            return "";
        byte[] b = Base64.getDecoder().decode(q.replaceAll("\\s", ""));
        for (int i = 0; i < b.length; i++)
            b[i] ^= KEY[i % KEY.length];
        return new String(b, StandardCharsets.UTF_8);
    }

    static String encode(String plain) {
        byte[] b = plain.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++)
            b[i] ^= KEY[i % KEY.length];
        return Base64.getEncoder().encodeToString(b);
    }

    /** k=v&k2=v2 with URL-decoding; a later duplicate key wins. */
    static Map<String, String> parseForm(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    /** multipart/form-data with a part "q" and an optional part "uploadfile". */
    private static Req multipart(byte[] body, String contentType) throws UnsupportedEncodingException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0)
            boundary = boundary.substring(0, semi);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String q = null;
        byte[] upload = null;
        String uploadName = "";
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0)
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = attr(headers, "name");
            if ("q".equals(name)) {
                q = new String(content, StandardCharsets.UTF_8);
            } else if ("uploadfile".equals(name)) {
                upload = content;
                uploadName = attr(headers, "filename");
            }
            pos = next;
        }
        Req req = new Req(parseForm(decode(q)));
        req.upload = upload;
        req.uploadName = uploadName;
        return req;
    }

    private static String attr(String headers, String attr) {
        String key = " " + attr + "=\"";
        int i = headers.indexOf(key);
        if (i < 0)
            key = ";" + attr + "=\"";
        i = headers.indexOf(key);
        if (i < 0)
            return "";
        int s = i + key.length();
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
