// Stand-in for WebRTC's MediaStream: an id and its video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;

  public MediaStream(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
