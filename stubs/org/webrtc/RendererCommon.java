// Stand-in for WebRTC's RendererCommon.
package org.webrtc;

public final class RendererCommon {
  private RendererCommon() {}

  /**
   * Lacks WebRTC's SCALE_ASPECT_BALANCED.
   */
  public enum ScalingType {
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL,
  }

  public interface RendererEvents {}
}
