/*
 * Checks `EnvironmentSensorModule` against shadow ambient-temperature and relative-humidity
 * sensors. Each test registers the sensors, launches the app and pushes single-value events to the
 * registered listeners. It then reads the values through the module's `getReadings` promise. The
 * tests cover one-decimal rounding, availability flags, a repeated start, stop keeping the last
 * values, and a device without sensors.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentSensorTest {
  /**
   * A new instance per test, bound to the shadow of the application's `SensorManager`.
   */
  private final ShadowSensorManager sensors =
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
  private final Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
  private final Sensor humidity = ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY);

  /**
   * The sensors are added before launch, so they exist whenever the module looks them up.
   */
  private EnvironmentSensorModule launchWithSensors() {
    sensors.addSensor(temperature);
    sensors.addSensor(humidity);
    App.launch(new Intent());
    return App.module("EnvironmentSensor");
  }

  /**
   * Delivers a one-value event only to listeners registered for that sensor.
   */
  private void send(Sensor sensor, float value) {
    sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensor, new float[] {value}).build(), sensor);
  }

  private static ReadableMap readings(EnvironmentSensorModule module) {
    // `App.resolve` passes a promise, idles the main looper and asserts that the promise settled.
    return (ReadableMap) App.resolve(module::getReadings);
  }

  @Test
  public void readingsArriveRoundedWhileListening() {
    EnvironmentSensorModule module = launchWithSensors();
    module.startListening();
    send(temperature, 21.46f);
    send(humidity, 55.04f);

    ReadableMap map = readings(module);
    // 21.46 gives 21.5 and 55.04 gives 55.0: values are rounded to one decimal place.
    assertEquals(21.5, map.getDouble("temperature"), 0);
    assertEquals(55.0, map.getDouble("humidity"), 0);
    assertEquals(true, map.getBoolean("temperatureAvailable"));
    assertEquals(true, map.getBoolean("humidityAvailable"));
    module.stopListening();
    // Stop must unregister both listeners.
    assertEquals(0, sensors.getListeners().size());
  }

  @Test
  public void aSecondStartRegistersNothingMoreAndStopKeepsTheLastValues() {
    EnvironmentSensorModule module = launchWithSensors();
    module.startListening();
    module.startListening();
    // One listener per sensor: the second start added none.
    assertEquals(2, sensors.getListeners().size());
    send(temperature, 18f);
    module.stopListening();
    assertEquals(0, sensors.getListeners().size());
    // No listener is left, so 30 never arrives and 18 stays.
    send(temperature, 30f);

    ReadableMap map = readings(module);
    assertEquals(18.0, map.getDouble("temperature"), 0);
    // Humidity was never sent, so its reading is null.
    assertEquals(ReadableType.Null, map.getType("humidity"));
  }

  @Test
  public void withoutSensorsNothingIsAvailable() {
    App.launch(new Intent());
    EnvironmentSensorModule module = App.module("EnvironmentSensor");
    module.startListening();

    ReadableMap map = readings(module);
    assertEquals(ReadableType.Null, map.getType("temperature"));
    assertEquals(ReadableType.Null, map.getType("humidity"));
    assertEquals(false, map.getBoolean("temperatureAvailable"));
    assertEquals(false, map.getBoolean("humidityAvailable"));
    // Without sensors, start registers no listener.
    assertEquals(0, sensors.getListeners().size());
  }
}
