/*
 * Launches MainActivity once and checks three things. It must start with BootTheme, and each of
 * nine native modules must be registered under the name it reports. The WebRTC module must also be
 * found by class, and the React context's current activity must be the launched one.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.oney.WebRTCModule.WebRTCModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launchRegistersEveryModuleUnderItsNameWithTheBootTheme() {
    MainActivity activity = App.launch(new Intent()).get();

    assertEquals(R.style.BootTheme, (int) shadowOf(activity).callGetThemeResId());
    for (String name : new String[] {"AlarmSoundModule", "AlarmVibrationModule", "PowerManagement",
        "BatteryStatus", "EnvironmentSensor", "ForegroundServiceModule", "PiPModule", "CameraCapture",
        "WebRTCModule"}) {
      // Looking a module up by name and asking for its name must give the same string.
      assertEquals(name, App.react().getNativeModule(name).getName());
    }
    assertNotNull(App.react().getNativeModule(WebRTCModule.class));
    assertEquals(activity, App.react().getCurrentActivity());
  }
}
