// Stand-in for react-native-webrtc's bridge utilities, under the shrunk name the app uses.
package com.oney.WebRTCModule;

import com.facebook.react.bridge.ReadableMap;

public final class f0_2 {
  private f0_2() {}

  /** The map's string under the key, or null without one. */
  public static String a(ReadableMap map, String key) {
    return map.hasKey(key) ? map.getString(key) : null;
  }
}
