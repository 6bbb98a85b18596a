/*
 * Implements room signalling. connectToRoom posts a join request, turns the messages already
 * waiting on the server into the first SignalingParameters, and then opens a WebSocket. That
 * socket's listener reports the connection and passes later offers, answers and candidates to the
 * SignalingEvents callbacks. Outgoing SDP and candidates are written as JSON and sent over the
 * same socket. disconnectFromRoom posts a leave request, closes the socket and stops the executor.
 * The mutable fields are touched only inside tasks on the LooperExecutor, so no locking is used,
 * and the leaving flag set at disconnect silences all later sends and callbacks.
 */
package org.bradarex.apprtc;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Signalling over the room server at roomUrl:
 * <ul>
 * <li>POST roomUrl/join/ROOM answers {"client_id", "initiator", "messages":[...]}. The first to
 * join is the initiator; the messages are those the other party posted before this join.</li>
 * <li>A WebSocket at roomUrl/ws/ROOM/CLIENT then carries the messages both ways:
 * {"type":"offer"|"answer","sdp"} and {"type":"candidate","sdpMid","sdpMLineIndex","candidate"}.
 * The server closes it when the other party leaves.</li>
 * <li>POST roomUrl/leave/ROOM/CLIENT leaves the room.</li>
 * </ul>
 * All work and all events run on the executor's thread.
 */
public class WebSocketRTCClient implements AppRTCClient {
    /**
     * One client is shared by all instances for both the blocking HTTP calls and the socket;
     * execute() blocks the executor thread until the reply arrives.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * OkHttp requires a body for POST, so join and leave send this empty one.
     */
    private static final RequestBody EMPTY = RequestBody.create(null, new byte[0]);

    private final SignalingEvents events;
    private final LooperExecutor executor;
    /**
     * Set by the join task and reused to build the socket and leave URLs; clientId stays null
     * until the join reply is parsed.
     */
    private HttpUrl roomUrl;
    private String roomId;
    private String clientId;
    /**
     * Null until a join succeeds; send() drops messages while it is null.
     */
    private WebSocket webSocket;
    /**
     * Once set it is never cleared, so after disconnect no message is sent and no listener event
     * reaches the callbacks.
     */
    private boolean leaving;

    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
        this.events = events;
        this.executor = executor;
        // The thread must be running before any task is posted, because LooperExecutor.execute
        // drops tasks while it is stopped.
        executor.requestStart();
    }

    @Override
    public void connectToRoom(final RoomConnectionParameters connectionParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // HttpUrl.parse returns null for a malformed or non-HTTP(S) URL, which the check
                // below turns into a channel error.
                roomUrl = HttpUrl.parse(connectionParameters.roomUrl);
                roomId = connectionParameters.roomId;
                if (roomUrl == null) {
                    events.onChannelError("Invalid room URL: " + connectionParameters.roomUrl);
                    return;
                }
                final SignalingParameters params;
                try {
                    Response response = httpClient.newCall(new Request.Builder()
                            .url(roomUrl.newBuilder().addPathSegment("join").addPathSegment(roomId).build())
                            .post(EMPTY).build()).execute();
                    // The body is read before the status check so the error text can include the
                    // server's reply; string() also closes the response.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        events.onChannelError("Room join failed: " + response.code() + " " + body);
                        return;
                    }
                    JSONObject join = new JSONObject(body);
                    clientId = join.getString("client_id");
                    SessionDescription offerSdp = null;
                    List<IceCandidate> iceCandidates = new ArrayList<>();
                    JSONArray messages = join.getJSONArray("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        // Each entry is itself a JSON string and is parsed a second time. Only
                        // offers and candidates are kept, and if there are several offers the last
                        // one wins.
                        JSONObject message = new JSONObject(messages.getString(i));
                        if (message.getString("type").equals("offer")) {
                            offerSdp = toSdp(message);
                        } else if (message.getString("type").equals("candidate")) {
                            iceCandidates.add(toCandidate(message));
                        }
                    }
                    params = new SignalingParameters(join.getBoolean("initiator"), offerSdp, iceCandidates);
                } catch (IOException | JSONException e) {
                    events.onChannelError("Room join failed: " + e);
                    return;
                }
                // The socket opens asynchronously. onConnectedToRoom fires later from the
                // listener's onOpen, carrying the params gathered from the join.
                webSocket = httpClient.newWebSocket(new Request.Builder()
                        .url(roomUrl.newBuilder().addPathSegment("ws").addPathSegment(roomId)
                                .addPathSegment(clientId).build()).build(),
                        new ChannelListener(params));
            }
        });
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        // Offers and answers share one path; the type written to JSON comes from the
        // SessionDescription itself.
        sendSdp(sdp);
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        sendSdp(sdp);
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field names match what toCandidate reads, so both directions use one
                    // wire format.
                    send(new JSONObject()
                            .put("type", "candidate")
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex)
                            .put("candidate", candidate.sdp));
                } catch (JSONException e) {
                    events.onChannelError(e.toString());
                }
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Set first so that events the close below produces, such as onClosing, are not
                // reported as a remote close or an error.
                leaving = true;
                // A null clientId means the join never got a reply this far, so there is no client
                // to remove. The response is closed at once because its body is not used.
                if (clientId != null) {
                    try {
                        httpClient.newCall(new Request.Builder()
                                .url(roomUrl.newBuilder().addPathSegment("leave").addPathSegment(roomId)
                                        .addPathSegment(clientId).build())
                                .post(EMPTY).build()).execute().close();
                    } catch (IOException e) {
                        // The socket close below also leaves the room.
                    }
                }
                if (webSocket != null) {
                    // Code 1000 is the WebSocket normal-closure status.
                    webSocket.close(1000, "bye");
                }
            }
        });
        // Runs on the caller's thread after the task above is queued. LooperExecutor still runs
        // tasks already queued, so the leave request goes out, while listener events posted after
        // this point are dropped with a warning.
        executor.requestStop();
    }

    private void sendSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // canonicalForm yields the "offer"/"answer" strings of the protocol, and toSdp
                    // maps them back with fromCanonicalForm.
                    send(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
                } catch (JSONException e) {
                    events.onChannelError(e.toString());
                }
            }
        });
    }

    private void send(JSONObject message) {
        // Messages are silently dropped if the join failed, the socket was never created, or
        // disconnect has started.
        if (webSocket != null && !leaving) {
            webSocket.send(message.toString());
        }
    }

    private static SessionDescription toSdp(JSONObject message) throws JSONException {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(message.getString("type")),
                message.getString("sdp"));
    }

    private static IceCandidate toCandidate(JSONObject message) throws JSONException {
        // sdpMLineIndex is read as an int, matching the int that sendLocalIceCandidate puts.
        return new IceCandidate(message.getString("sdpMid"), message.getInt("sdpMLineIndex"),
                message.getString("candidate"));
    }

    /** Runs on OkHttp's threads and hands every event to the executor. */
    private class ChannelListener extends WebSocketListener {
        private final SignalingParameters params;

        ChannelListener(SignalingParameters params) {
            this.params = params;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked on the executor thread, where leaving is written, so an open that
                    // races with disconnect is not reported.
                    if (!leaving) {
                        events.onConnectedToRoom(params);
                    }
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (leaving) {
                        return;
                    }
                    try {
                        JSONObject message = new JSONObject(text);
                        String type = message.getString("type");
                        // Only offer/answer and candidate are valid after joining; any other type
                        // is reported as an error rather than ignored.
                        if (type.equals("offer") || type.equals("answer")) {
                            events.onRemoteDescription(toSdp(message));
                        } else if (type.equals("candidate")) {
                            events.onRemoteIceCandidate(toCandidate(message));
                        } else {
                            events.onChannelError("Unexpected message: " + text);
                        }
                    } catch (JSONException e) {
                        events.onChannelError("Bad message: " + text);
                    }
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the server's close completes the handshake. This uses only the socket
            // passed in, so it runs directly on OkHttp's thread, while the event goes through the
            // executor.
            webSocket.close(1000, null);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!leaving) {
                        events.onChannelClose();
                    }
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, Response response) {
            // Also covers a socket that never connected, and the response may be null then; only
            // the throwable is reported.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!leaving) {
                        events.onChannelError("WebSocket error: " + t);
                    }
                }
            });
        }
    }
}
