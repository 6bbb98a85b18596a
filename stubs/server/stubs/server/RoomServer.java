// A replacement room server for calls: real signalling between the two parties of a room, on
// MockWebServer bound to 127.0.0.1. Protocol (the app's WebSocketRTCClient speaks it):
//   POST /join/ROOM          -> {"client_id", "initiator", "messages":[...]}; the first to join a
//                               room is the initiator; messages are those the other party posted
//                               before this join. A third join gets 403.
//   GET  /ws/ROOM/CLIENT     -> WebSocket. Each text message is relayed to the other party, or
//                               kept for it until it joins / opens its own socket.
//   POST /leave/ROOM/CLIENT  -> leaves; closing the socket leaves too. Either closes the room:
//                               the other party's socket is closed (code 1000, "bye").
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class RoomServer {
    private static class Room {
        final String id;
        final List<Member> members = new ArrayList<>();
        /** Posted while the poster was alone in the room, for the next to join. */
        final List<String> stored = new ArrayList<>();
        boolean closed;

        Room(String id) {
            this.id = id;
        }
    }

    private static class Member {
        final String id;
        final Room room;
        WebSocket socket;
        /** Relayed to this member before its socket opened. */
        final List<String> pending = new ArrayList<>();

        Member(String id, Room room) {
            this.id = id;
            this.room = room;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Member> members = new HashMap<>();
    private int lastClientId;

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String[] path = request.getPath().split("/");
                if (request.getMethod().equals("POST") && path.length == 3 && path[1].equals("join")) {
                    return join(path[2]);
                }
                if (request.getMethod().equals("GET") && path.length == 4 && path[1].equals("ws")) {
                    return socket(path[2], path[3]);
                }
                if (request.getMethod().equals("POST") && path.length == 4 && path[1].equals("leave")) {
                    leave(path[2], path[3]);
                    return new MockResponse();
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The base URL to hand out as rtc_server_info, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private synchronized MockResponse join(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            rooms.put(roomId, room);
        }
        if (room.members.size() >= 2) {
            return new MockResponse().setResponseCode(403).setBody("room full");
        }
        Member member = new Member("c" + (++lastClientId), room);
        boolean initiator = room.members.isEmpty();
        room.members.add(member);
        members.put(member.id, member);
        JSONArray messages = new JSONArray(room.stored);
        room.stored.clear();
        try {
            return new MockResponse()
                    .setHeader("Content-Type", "application/json")
                    .setBody(new JSONObject()
                            .put("client_id", member.id)
                            .put("initiator", initiator)
                            .put("messages", messages)
                            .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized MockResponse socket(String roomId, String clientId) {
        final Member member = members.get(clientId);
        if (member == null || !member.room.id.equals(roomId)) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (RoomServer.this) {
                    if (member.room.closed) {
                        webSocket.close(1000, "bye");
                        return;
                    }
                    member.socket = webSocket;
                    for (String message : member.pending) {
                        webSocket.send(message);
                    }
                    member.pending.clear();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                relay(member, text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                leave(member);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                leave(member);
            }
        });
    }

    private synchronized void relay(Member from, String message) {
        if (from.room.closed) {
            return;
        }
        for (Member to : from.room.members) {
            if (to == from) {
                continue;
            }
            if (to.socket != null) {
                to.socket.send(message);
            } else {
                to.pending.add(message);
            }
            return;
        }
        from.room.stored.add(message);
    }

    private synchronized void leave(String roomId, String clientId) {
        Member member = members.get(clientId);
        if (member != null && member.room.id.equals(roomId)) {
            leave(member);
        }
    }

    private synchronized void leave(Member member) {
        members.remove(member.id);
        Room room = member.room;
        if (room.closed) {
            return;
        }
        room.closed = true;
        rooms.remove(room.id);
        for (Member other : room.members) {
            if (other != member && other.socket != null) {
                other.socket.close(1000, "bye");
            }
        }
    }
}
