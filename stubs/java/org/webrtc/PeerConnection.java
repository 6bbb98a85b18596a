// A plain stand-in for the WebRTC library's PeerConnection: no transport and no media. Offers and
// answers carry SDP text, one local host candidate is produced per media line once the local
// description is set, and ICE reports CONNECTED once both descriptions are set and a remote
// candidate has arrived, CLOSED on close. Callbacks run synchronously on the calling thread.
package org.webrtc;

import java.util.Random;

/**
 * The descriptions, the remote-candidate flag and iceState hold all session state; every set or
 * add call ends in checkConnected, so whichever of the three conditions comes last fires the
 * single change to CONNECTED, and after close the create, set and add calls refuse.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private static final Random random = new Random();

    private final String audioCodec;
    private final String videoCodec;
    private final Observer observer;
    private final long sessionId = random.nextInt(Integer.MAX_VALUE);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidateAdded;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(String audioCodec, String videoCodec, Observer observer) {
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver) {
        if (iceState == IceConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (iceState == IceConnectionState.CLOSED || remoteDescription == null
                || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (iceState == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Unlike the real library, which gathers candidates from network interfaces, this sends
        // loopback host candidates on a random port from 40000 to 59999, with video on the next
        // port.
        int port = 40000 + random.nextInt(20000);
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        if (videoCodec != null) {
            observer.onIceCandidate(new IceCandidate("video", 1,
                    "candidate:2 1 udp 2122260223 127.0.0.1 " + (port + 1) + " typ host"));
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (iceState == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (iceState == IceConnectionState.CLOSED || remoteDescription == null) {
            return false;
        }
        remoteCandidateAdded = true;
        checkConnected();
        return true;
    }

    /**
     * Unlike the real library's measured stats, this always hands back one fixed candidate-pair
     * report stamped now, even after close.
     */
    public void getStats(StatsObserver statsObserver) {
        statsObserver.onComplete(new StatsReport[] {
                new StatsReport("conn-audio-1-0", "googCandidatePair", System.currentTimeMillis())});
    }

    public void close() {
        if (iceState == IceConnectionState.CLOSED) {
            return;
        }
        iceState = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(iceState);
    }

    private void checkConnected() {
        if (iceState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && remoteCandidateAdded) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private String sdp() {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("a=mid:audio\r\n")
                .append("a=rtpmap:111 ").append(audioCodec).append("/48000/2\r\n");
        if (videoCodec != null) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("a=mid:video\r\n")
                    .append("a=rtpmap:96 ").append(videoCodec).append("/90000\r\n");
        }
        return sdp.toString();
    }
}
