// A plain stand-in for the WebRTC library's StatsObserver.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
