// Stand-in for react-native-webrtc's capture-controller base: it creates the video capturer and
// drives it at the requested format.
package com.oney.WebRTCModule;

import org.webrtc.VideoCapturer;

public abstract class AbstractVideoCaptureController {
  private final int width;
  private final int height;
  private final int frameRate;
  private VideoCapturer videoCapturer;

  public AbstractVideoCaptureController(int width, int height, int frameRate) {
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
  }

  public void initializeVideoCapturer() {
    videoCapturer = createVideoCapturer();
  }

  public VideoCapturer getVideoCapturer() {
    return videoCapturer;
  }

  public void startCapture() {
    videoCapturer.startCapture(width, height, frameRate);
  }

  public void changeCaptureFormat(int width, int height, int frameRate) {
    videoCapturer.changeCaptureFormat(width, height, frameRate);
  }

  /**
   * Returns nothing here, while react-native-webrtc's returns whether stopping succeeded.
   */
  public void stopCapture() {
    videoCapturer.stopCapture();
  }

  public void dispose() {
    videoCapturer.dispose();
  }

  protected abstract VideoCapturer createVideoCapturer();
}
