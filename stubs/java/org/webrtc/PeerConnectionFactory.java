// A plain stand-in for the WebRTC library's PeerConnectionFactory: makes stand-in connections, no media.
package org.webrtc;

public class PeerConnectionFactory {
    /** videoCodec is null for an audio-only connection. */
    public PeerConnection createPeerConnection(String audioCodec, String videoCodec, PeerConnection.Observer observer) {
        return new PeerConnection(audioCodec, videoCodec, observer);
    }
}
