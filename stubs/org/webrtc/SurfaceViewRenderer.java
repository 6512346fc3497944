// Stand-in for WebRTC's SurfaceViewRenderer: a SurfaceView that takes a track's frames. No renderer
// runs on this JVM, so it counts the frames it is given while initialized.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private volatile boolean initialized;
  private volatile int framesRendered;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    initialized = true;
  }

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void release() {
    initialized = false;
  }

  @Override
  public void onFrame(VideoFrame frame) {
    if (initialized) {
      framesRendered++;
    }
  }

  public int getFramesRendered() {
    return framesRendered;
  }
}
