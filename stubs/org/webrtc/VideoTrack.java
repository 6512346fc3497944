// Stand-in for WebRTC's VideoTrack: hands each frame of its source to every sink.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
  private final String id;
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  public VideoTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public void addSink(VideoSink sink) {
    sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  /** The track's source (a capturer or the remote side) hands it a frame. */
  public void deliverFrame(VideoFrame frame) {
    for (VideoSink sink : sinks) {
      sink.onFrame(frame);
    }
  }
}
