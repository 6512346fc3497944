// Stand-in for WebRTC's PeerConnection (native: can't run on this JVM). No network runs here: the
// remote transmitter hands the peer what it would receive, its stream and its audio samples, and
// getStats reports the inbound audio computed from those samples.
package org.webrtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PeerConnection {
  public enum SignalingState {
    STABLE,
    CLOSED,
  }

  public enum IceConnectionState {
    NEW,
    CONNECTED,
    FAILED,
    CLOSED,
  }

  public interface Observer {
    void onAddStream(MediaStream stream);
  }

  private final Observer observer;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private boolean audioReceived;
  private double audioLevel;
  private double totalAudioEnergy;
  private double totalSamplesDuration;

  public PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized IceConnectionState iceConnectionState() {
    return iceConnectionState;
  }

  public synchronized void close() {
    signalingState = SignalingState.CLOSED;
    iceConnectionState = IceConnectionState.CLOSED;
  }

  /** The transmitter can no longer be reached: ICE fails. */
  public synchronized void loseConnection() {
    iceConnectionState = IceConnectionState.FAILED;
  }

  /** The remote side's stream arrives, as on a negotiated connection. */
  public void receiveRemoteStream(MediaStream stream) {
    synchronized (this) {
      if (signalingState == SignalingState.CLOSED) {
        return;
      }
      iceConnectionState = IceConnectionState.CONNECTED;
    }
    observer.onAddStream(stream);
  }

  /**
   * The remote side's audio arrives as 16-bit samples. As in WebRTC's statistics, audioLevel is
   * the latest peak (0..1) and each sample adds its squared level times its duration to the energy.
   */
  public synchronized void receiveRemoteAudio(short[] samples, int sampleRate) {
    if (signalingState == SignalingState.CLOSED) {
      return;
    }
    iceConnectionState = IceConnectionState.CONNECTED;
    double peak = 0;
    for (short sample : samples) {
      double level = Math.abs(sample / 32768.0);
      peak = Math.max(peak, level);
      totalAudioEnergy += level * level / sampleRate;
    }
    totalSamplesDuration += samples.length / (double) sampleRate;
    audioLevel = peak;
    audioReceived = true;
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    Map<String, RTCStats> stats = new HashMap<>();
    synchronized (this) {
      if (audioReceived) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", "audio");
        members.put("audioLevel", audioLevel);
        members.put("totalAudioEnergy", totalAudioEnergy);
        members.put("totalSamplesDuration", totalSamplesDuration);
        stats.put("IT01A", new RTCStats("inbound-rtp", members));
      }
    }
    callback.onStatsDelivered(new RTCStatsReport(Collections.unmodifiableMap(stats)));
  }
}
