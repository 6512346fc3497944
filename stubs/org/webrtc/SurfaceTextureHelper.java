// Stand-in for WebRTC's SurfaceTextureHelper: no GL texture exists on this JVM.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}
}
