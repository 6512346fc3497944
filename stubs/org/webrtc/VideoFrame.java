// Stand-in for WebRTC's VideoFrame: a buffer with its rotation and timestamp.
package org.webrtc;

public class VideoFrame {
  private final JavaI420Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(JavaI420Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public JavaI420Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  /** The buffer lives on the Java heap here, so there is nothing native to free. */
  public void release() {}
}
