// A plain stand-in for the WebRTC library's VideoRenderer: no frames are ever pushed.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }
}
