/*
 * Forwards JavaScript requests to start and stop the alarm vibration pulse to the controller
 * returned by NoiseAlarmNativeController.getInstance.
 */
package com.velrilio.babywatcher;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/** Monitor de ruido en el vigilante: vibración nativa de la alarma. */
public class AlarmVibrationModule extends ReactContextBaseJavaModule {

  public AlarmVibrationModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    return "AlarmVibrationModule";
  }

  /**
   * Both pulse methods are synchronized on this module instance, so a start and a stop that arrive
   * on different threads reach the controller one after the other.
   */
  @ReactMethod
  synchronized public void startAlarmPulse() {
    NoiseAlarmNativeController.getInstance(getReactApplicationContext()).startAlarmVibrationPulse();
  }

  @ReactMethod
  synchronized public void stopAlarmPulse() {
    NoiseAlarmNativeController.getInstance(getReactApplicationContext()).stopAlarmVibrationPulse();
  }
}
