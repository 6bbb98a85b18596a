/*
 * Holds the single peer connection that a call's signalling drives. createPeerConnectionFactory
 * starts a call and createPeerConnection makes the connection. Offers, answers, remote
 * descriptions and remote candidates are applied next, and close ends the call. Each public method
 * only queues a task on one executor thread, so all state is touched from that thread and calls
 * take effect in the order they were made. Remote candidates wait until the remote description is
 * set, and the local description is reported once per call.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The process-wide peer connection of a call. Every call runs in order on one executor thread,
 * and events are reported from it, except onPeerConnectionClosed, which is posted to the main
 * looper.
 */
public class PeerConnectionClient {
    /**
     * One instance per process. Each new call reuses it after createPeerConnectionFactory resets
     * its state.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * A single daemon thread, so the queued tasks need no locks among themselves, and the thread
     * does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PeerConnectionClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /** Remote candidates held until the remote description is set; null once it is. */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Makes onLocalDescription fire only once per call, even though onSetSuccess also runs when
     * the remote description is set.
     */
    private boolean localDescriptionSent;
    private Timer statsTimer;

    /**
     * Of these fields, the code here reads only audioCodec, videoCallEnabled and videoCodec.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean screencapture;
        public final boolean loopback;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean screencapture, boolean loopback,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean captureToTexture, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES) {
            this.videoCallEnabled = videoCallEnabled;
            this.screencapture = screencapture;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /** Starts a new call, dropping whatever the previous call left. */
    public void createPeerConnectionFactory(Context context, final PeerConnectionParameters parameters,
            final PeerConnectionEvents events) {
        // Queued behind any earlier close, so the previous call's teardown finishes before the new
        // state is set.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.this.peerConnectionParameters = parameters;
                PeerConnectionClient.this.events = events;
                // Tasks run in order, so a createPeerConnection made after this call always finds
                // this factory.
                factory = new PeerConnectionFactory();
                peerConnection = null;
                queuedRemoteCandidates = null;
                localDescriptionSent = false;
            }
        });
    }

    /** The stand-in renders nothing, so the EGL context and renderers are not used. */
    public void createPeerConnection(EglBase.Context renderEGLContext, VideoRenderer.Callbacks localRender,
            VideoRenderer.Callbacks remoteRender, AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // factory is null before the first createPeerConnectionFactory and after close. In
                // either case the call reports an error instead of throwing.
                if (factory == null) {
                    events.onPeerConnectionError("Peer connection factory is not created");
                    return;
                }
                // For an audio-only call, the video codec is passed as null.
                peerConnection = factory.createPeerConnection(peerConnectionParameters.audioCodec,
                        peerConnectionParameters.videoCallEnabled ? peerConnectionParameters.videoCodec : null,
                        pcObserver);
                // From here, remote candidates are held rather than applied until onSetSuccess
                // sees a remote description.
                queuedRemoteCandidates = new ArrayList<>();
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Before createPeerConnection or after close, the request is dropped without an
                // event; createAnswer and setRemoteDescription behave the same way.
                if (peerConnection != null) {
                    peerConnection.createOffer(sdpObserver);
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.createAnswer(sdpObserver);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Candidates that arrive when there is no connection are discarded, not queued.
                if (peerConnection == null) {
                    return;
                }
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void enableStatsEvents(final boolean enable, final int periodMs) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any previous timer is cancelled first, so at most one timer polls at a time, and
                // enable false simply stops polling.
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                if (!enable || peerConnection == null) {
                    return;
                }
                // A daemon timer whose tick only queues work on the executor. getStats therefore
                // runs in order with the other tasks and finds a null connection after close.
                // periodMs must be positive, because Timer.schedule rejects any other period.
                statsTimer = new Timer(true);
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (peerConnection != null) {
                                    peerConnection.getStats(new StatsObserver() {
                                        @Override
                                        public void onComplete(StatsReport[] reports) {
                                            events.onPeerConnectionStatsReady(reports);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, 0, periodMs);
            }
        });
    }

    /** The stand-in captures no camera, so there is no video source to start, stop or switch. */
    public void startVideoSource() {
    }

    public void stopVideoSource() {
    }

    public void switchCamera() {
    }

    /** Ends the call; onPeerConnectionClosed always follows on the main looper. */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Polling stops before the connection is closed.
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                if (peerConnection != null) {
                    peerConnection.close();
                    peerConnection = null;
                }
                // Cleared so later createPeerConnection calls report an error until a new call
                // starts.
                factory = null;
                // Copied now, so the posted runnable notifies this call's listener even if
                // createPeerConnectionFactory replaces events before it runs.
                final PeerConnectionEvents closedEvents = events;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        closedEvents.onPeerConnectionClosed();
                    }
                });
            }
        });
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // Only CONNECTED, DISCONNECTED and FAILED are forwarded. Other states, such as
            // CHECKING or COMPLETED, produce no event.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                events.onPeerConnectionError("ICE connection failed.");
            }
        }
    }

    /** The stand-in calls back synchronously, so these run on the executor thread. */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Every created offer or answer becomes the local description, and its success comes
            // back through onSetSuccess.
            peerConnection.setLocalDescription(sdpObserver, sdp);
        }

        @Override
        public void onSetSuccess() {
            // Example for the answering side: setRemoteDescription(offer) succeeds while there is
            // no local description, so only the candidate queue is flushed. Then createAnswer sets
            // the local answer, and this branch sends it once.
            if (peerConnection.getLocalDescription() != null && !localDescriptionSent) {
                localDescriptionSent = true;
                events.onLocalDescription(peerConnection.getLocalDescription());
            }
            // Example for the offering side: setting the local offer leaves the remote description
            // null, so candidates stay queued until the answer is set. They are then applied in
            // arrival order, and the queue becomes null so that addRemoteIceCandidate adds
            // directly.
            if (peerConnection.getRemoteDescription() != null && queuedRemoteCandidates != null) {
                for (IceCandidate candidate : queuedRemoteCandidates) {
                    peerConnection.addIceCandidate(candidate);
                }
                queuedRemoteCandidates = null;
            }
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures become onPeerConnectionError, with a prefix that tells a create failure
            // from a set failure.
            events.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("setSDP error: " + error);
        }
    }
}
