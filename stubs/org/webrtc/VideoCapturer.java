// Stand-in for WebRTC's VideoCapturer.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(
      SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext,
      CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  /**
   * WebRTC's declares InterruptedException; this stub declares nothing.
   */
  void stopCapture();

  void changeCaptureFormat(int width, int height, int framerate);

  void dispose();

  boolean isScreencast();
}
