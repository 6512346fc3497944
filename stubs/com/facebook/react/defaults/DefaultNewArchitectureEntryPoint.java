// Stand-in for React Native's DefaultNewArchitectureEntryPoint: Fabric is never loaded here.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  public static boolean getFabricEnabled() {
    return false;
  }
}
