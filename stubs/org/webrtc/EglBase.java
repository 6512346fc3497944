// Stand-in for WebRTC's EglBase: only its shared-context type is named here.
package org.webrtc;

public interface EglBase {
  interface Context {}
}
