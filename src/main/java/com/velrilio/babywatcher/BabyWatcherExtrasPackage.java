/*
 * Registers this app's extra native modules with React Native. createNativeModules builds a new
 * list of five modules that share the given context, and no view managers are supplied.
 */
package com.velrilio.babywatcher;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.velrilio.babywatcher.camera.CameraCaptureModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BabyWatcherExtrasPackage implements ReactPackage {
  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // Each call creates new module instances, and JavaScript finds each module by the string its
    // getName returns.
    modules.add(new AlarmSoundModule(reactContext));
    modules.add(new AlarmVibrationModule(reactContext));
    modules.add(new PowerManagementModule(reactContext));
    modules.add(new BatteryStatusModule(reactContext));
    modules.add(new CameraCaptureModule(reactContext));
    return modules;
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    // An empty list means this package adds no native UI components.
    return Collections.emptyList();
  }
}
