// Stand-in for react-native-webrtc's Camera2 capture controller. Camera2 is a device that this JVM
// lacks, so it creates no capturer and getUserMedia fails as on a phone without a camera.
package com.oney.WebRTCModule;

import com.facebook.react.bridge.ReadableMap;

import org.webrtc.CameraEnumerator;
import org.webrtc.VideoCapturer;

public class CameraCaptureController extends AbstractVideoCaptureController {
  public CameraCaptureController(CameraEnumerator cameraEnumerator, ReadableMap constraints) {
    super(0, 0, 0);
  }

  @Override
  protected VideoCapturer createVideoCapturer() {
    return null;
  }
}
