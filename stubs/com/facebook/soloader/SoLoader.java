// Stand-in for SoLoader: React Native's native libraries can't load on this JVM, so it loads nothing.
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
  private SoLoader() {}

  public static void init(Context context, boolean nativeExopackage) {}
}
