// Stand-in for react-native-webrtc's EglUtils: one root EGL context shared by every renderer.
package com.oney.WebRTCModule;

import org.webrtc.EglBase;

public final class EglUtils {
  private static final EglBase.Context ROOT_EGL_BASE_CONTEXT = new EglBase.Context() {};

  private EglUtils() {}

  public static EglBase.Context getRootEglBaseContext() {
    return ROOT_EGL_BASE_CONTEXT;
  }
}
