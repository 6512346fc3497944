/*
 * Reports ambient temperature and relative humidity to JavaScript. startListening registers one
 * listener per available sensor, and each listener caches the latest value in a field. getReadings
 * returns those cached values rounded to one decimal, plus whether each sensor exists, and
 * stopListening unregisters the listeners. The cached values are never reset, so after stopping,
 * getReadings keeps returning the last values seen.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class EnvironmentSensorModule extends ReactContextBaseJavaModule {
    /**
     * May be null if no sensor service is returned, and every method checks for that before using
     * it.
     */
    private final SensorManager sensorManager;
    /**
     * A boxed Float, so null can mean no reading has arrived yet. It is written by the sensor
     * callbacks and read by getReadings.
     */
    private Float lastTemperature = null;
    private Float lastHumidity = null;
    private SensorEventListener temperatureListener;
    private SensorEventListener humidityListener;
    /**
     * Prevents double registration; startListening sets it and stopListening clears it.
     */
    private boolean listening = false;

    /**
     * Package-private, so only code in this package can create the module.
     */
    EnvironmentSensorModule(ReactApplicationContext context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @NonNull
    @Override
    public String getName() {
        return "EnvironmentSensor";
    }

    @ReactMethod
    public void getReadings(Promise promise) {
        WritableMap result = Arguments.createMap();
        if (lastTemperature != null) {
            // Rounds to one decimal. For example, 21.46 times 10 is 214.6, Math.round gives 215,
            // and dividing by 10.0 gives 21.5.
            double rounded = Math.round(lastTemperature * 10.0) / 10.0;
            result.putDouble("temperature", rounded);
        } else {
            result.putNull("temperature");
        }

        if (lastHumidity != null) {
            double rounded = Math.round(lastHumidity * 10.0) / 10.0;
            result.putDouble("humidity", rounded);
        } else {
            result.putNull("humidity");
        }

        // Informar si el dispositiu té sensors
        Sensor tempSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) : null;
        Sensor humSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) : null;
        // Availability is checked on every call, whether or not listening has started.
        result.putBoolean("temperatureAvailable", tempSensor != null);
        result.putBoolean("humidityAvailable", humSensor != null);

        promise.resolve(result);
    }

    @ReactMethod
    public void startListening() {
        // Returns early when already listening, so a second call does not register duplicate
        // listeners.
        if (listening || sensorManager == null) return;
        listening = true;

        Sensor tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (tempSensor != null) {
            temperatureListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only the latest event is kept, and each new event overwrites the previous
                    // value.
                    lastTemperature = event.values[0];
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            // If a sensor is absent, its listener and its cached reading both stay null.
            sensorManager.registerListener(temperatureListener, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Sensor humSensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        if (humSensor != null) {
            humidityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    lastHumidity = event.values[0];
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            sensorManager.registerListener(humidityListener, humSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @ReactMethod
    public void stopListening() {
        // Does nothing unless listening. Each listener is unregistered and nulled, so a later
        // startListening creates fresh ones.
        if (!listening || sensorManager == null) return;
        listening = false;
        if (temperatureListener != null) {
            sensorManager.unregisterListener(temperatureListener);
            temperatureListener = null;
        }
        if (humidityListener != null) {
            sensorManager.unregisterListener(humidityListener);
            humidityListener = null;
        }
    }
}
