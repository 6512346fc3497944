// Stand-in for react-native-webrtc's PeerConnectionObserver: owns one peer connection and the
// remote streams it received, by id.
package com.oney.WebRTCModule;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PeerConnectionObserver implements PeerConnection.Observer {
  final Map<String, MediaStream> remoteStreams = new ConcurrentHashMap<>();
  private final PeerConnection peerConnection = new PeerConnection(this);

  PeerConnection getPeerConnection() {
    return peerConnection;
  }

  @Override
  public void onAddStream(MediaStream stream) {
    remoteStreams.put(stream.getId(), stream);
  }
}
