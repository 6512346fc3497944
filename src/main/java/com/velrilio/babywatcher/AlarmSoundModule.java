/*
 * Exposes two JavaScript-callable methods under the name AlarmSoundModule. Each one fetches the
 * controller from NoiseAlarmNativeController.getInstance with the application context and forwards
 * a start or stop of the sound loop. The module keeps no state of its own.
 */
package com.velrilio.babywatcher;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AlarmSoundModule extends ReactContextBaseJavaModule {

  public AlarmSoundModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    // JavaScript finds this module by this exact string, so renaming it breaks every caller.
    return "AlarmSoundModule";
  }

  @ReactMethod
  public void startAlarmLoop() {
    NoiseAlarmNativeController.getInstance(getReactApplicationContext()).startSoundLoop();
  }

  @ReactMethod
  public void stopAlarmLoop() {
    NoiseAlarmNativeController.getInstance(getReactApplicationContext()).stopSoundLoop();
  }
}
