// Stand-in for React Native's generated PackageList: the autolinked packages, here the WebRTC
// module's.
package com.facebook.react;

import com.oney.WebRTCModule.WebRTCModulePackage;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public List<ReactPackage> getPackages() {
    List<ReactPackage> packages = new ArrayList<>();
    packages.add(new WebRTCModulePackage());
    return packages;
  }
}
