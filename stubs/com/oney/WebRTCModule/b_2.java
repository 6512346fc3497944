// Stand-in for react-native-webrtc's Camera2 capture controller, under the shrunk name the app
// uses. Camera2 is a device that this JVM lacks, so it creates no capturer and getUserMedia fails
// as on a phone without a camera.
package com.oney.WebRTCModule;

import com.facebook.react.bridge.ReadableMap;

import org.webrtc.CameraEnumerator;
import org.webrtc.VideoCapturer;

public class b_2 extends a_2 {
  public b_2(CameraEnumerator cameraEnumerator, ReadableMap constraints) {
    super(0, 0, 0);
  }

  @Override
  protected VideoCapturer createVideoCapturer() {
    return null;
  }
}
