// Stand-in for WebRTC's VideoSink: where a video track hands its frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
