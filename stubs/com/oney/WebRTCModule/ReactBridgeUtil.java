// Stand-in for react-native-webrtc's bridge utilities.
package com.oney.WebRTCModule;

import com.facebook.react.bridge.ReadableMap;

public final class ReactBridgeUtil {
  private ReactBridgeUtil() {}

  /** The map's string under the key, or null without one. */
  public static String getMapStrValue(ReadableMap map, String key) {
    return map.hasKey(key) ? map.getString(key) : null;
  }
}
