/*
 * Checks the power-management and battery-status modules. The power tests set Robolectric's
 * battery-optimization answer, or read the activity intents the module starts. The battery tests
 * send a sticky ACTION_BATTERY_CHANGED broadcast holding level, scale and status, then resolve
 * getStatus and read level and charging from the map it returns. The cases cover rounding the
 * percent, clamping it, treating full as charging, and falling back to BatteryManager's capacity
 * property, or to null, when the broadcast level is missing or unusable.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PowerAndBatteryTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * A null level sends no broadcast, so getStatus sees only what earlier calls in the same test
   * left behind.
   */
  private ReadableMap status(Integer level, int scale, int status) {
    if (level != null) {
      // The broadcast is sticky, so it is still there when getStatus reads it afterwards.
      app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
          .putExtra(BatteryManager.EXTRA_LEVEL, level)
          .putExtra(BatteryManager.EXTRA_SCALE, scale)
          .putExtra(BatteryManager.EXTRA_STATUS, status));
    }
    BatteryStatusModule battery = App.module("BatteryStatus");
    return (ReadableMap) App.resolve(battery::getStatus);
  }

  @Test
  public void isIgnoringBatteryOptimizationsAnswersBothWays() {
    App.launch(new Intent());
    PowerManagementModule power = App.module("PowerManagement");
    ShadowPowerManager powerManager = shadowOf(app.getSystemService(PowerManager.class));
    for (boolean ignoring : new boolean[] {true, false}) {
      powerManager.setIgnoringBatteryOptimizations(app.getPackageName(), ignoring);
      // Both answers are checked, so a module that returned a fixed value would fail.
      assertEquals(ignoring, App.resolve(power::isIgnoringBatteryOptimizations));
    }
  }

  @Test
  public void batteryOptimizationSettingsAndRequestOpen() {
    App.launch(new Intent());
    PowerManagementModule power = App.module("PowerManagement");

    assertNull(App.resolve(power::openBatteryOptimizationSettings));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());
    // The activity is started from the application context, which Android only allows with
    // FLAG_ACTIVITY_NEW_TASK.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

    assertNull(App.resolve(power::requestIgnoreBatteryOptimizations));
    Intent request = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    // The request names the app's own package as a package: URI.
    assertEquals(Uri.parse("package:com.velrilio.babywatcher"), request.getData());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void getStatusReadsTheStickyBatteryBroadcast() {
    App.launch(new Intent());
    ReadableMap map = status(37, 50, BatteryManager.BATTERY_STATUS_CHARGING);
    // A level of 37 on a scale of 50 gives 74 percent.
    assertEquals(74, map.getInt("level"));
    assertEquals(true, map.getBoolean("charging"));
  }

  @Test
  public void levelIsRoundedAndClampedAndFullCountsAsCharging() {
    App.launch(new Intent());
    ReadableMap map = status(2, 3, BatteryManager.BATTERY_STATUS_FULL);
    // 2 of 3 is 66.7 percent, which rounds to 67, and a full battery reports charging.
    assertEquals(67, map.getInt("level"));
    assertEquals(true, map.getBoolean("charging"));
    map = status(120, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
    // 120 of 100 would be 120 percent, which is clamped to 100.
    assertEquals(100, map.getInt("level"));
    assertEquals(false, map.getBoolean("charging"));
  }

  @Test
  public void levelFallsBackToTheCapacityElseNull() {
    App.launch(new Intent());
    BatteryManager manager = app.getSystemService(BatteryManager.class);
    // With no broadcast and no capacity, level is null and charging is false.
    ReadableMap map = status(null, 0, 0);
    assertEquals(ReadableType.Null, map.getType("level"));
    assertEquals(false, map.getBoolean("charging"));

    shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
    // With no broadcast, the capacity of 42 is used.
    assertEquals(42, status(null, 0, 0).getInt("level"));
    // A scale of 0 cannot give a percent, so the capacity is used instead of 50.
    assertEquals(42, status(50, 0, BatteryManager.BATTERY_STATUS_CHARGING).getInt("level"));
    // A negative level also falls back to the capacity, while charging still comes from the
    // broadcast status.
    map = status(-1, 100, BatteryManager.BATTERY_STATUS_CHARGING);
    assertEquals(42, map.getInt("level"));
    assertEquals(true, map.getBoolean("charging"));

    shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 101);
    // A capacity of 101 is outside 0 to 100, so level is null.
    assertEquals(ReadableType.Null, status(-1, 100, 0).getType("level"));
  }
}
