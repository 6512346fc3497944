/*
 * Keeps the most recent capture state in static fields shared across the process. update, called
 * from the camera side, overwrites every field and then tries to push an EVENT_CAPTURE_STATE
 * event. toWritableMap serves both that event and pull requests from CameraCaptureModule. Each
 * field is volatile on its own, so a reader can see values from two overlapping updates mixed
 * together.
 */
package com.velrilio.babywatcher.camera;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Tracks CameraX capture/extension state for the JS telemetry bridge.
 */
public final class CameraCaptureTelemetry {
    public static final String EVENT_CAPTURE_STATE = "camera_capture_state";

    /**
     * Set by both CameraCaptureModule and CameraXCaptureBridge; the latest call wins.
     */
    private static ReactApplicationContext reactContext;
    private static volatile boolean usingCameraX;
    /**
     * Values reported before the first update: "NONE", 15 fps and a zero size.
     */
    private static volatile String extensionMode = "NONE";
    private static volatile boolean extensionsAvailable;
    private static volatile boolean motionDetected;
    private static volatile double motionScore;
    private static volatile int targetFps = 15;
    private static volatile int actualWidth;
    private static volatile int actualHeight;

    private CameraCaptureTelemetry() {
    }

    public static void setReactContext(ReactApplicationContext context) {
        reactContext = context;
    }

    public static void update(
            boolean cameraXActive,
            String mode,
            boolean available,
            boolean motion,
            double score,
            int fps,
            int width,
            int height
    ) {
        usingCameraX = cameraXActive;
        // Normalizes a null mode so the map never carries a null extensionMode.
        extensionMode = mode != null ? mode : "NONE";
        extensionsAvailable = available;
        motionDetected = motion;
        motionScore = score;
        targetFps = fps;
        actualWidth = width;
        actualHeight = height;
        emitIfPossible();
    }

    /**
     * Builds a fresh map on every call, reading each field separately, so a snapshot is not atomic
     * against a concurrent update.
     */
    public static WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putBoolean("usingCameraX", usingCameraX);
        map.putString("extensionMode", extensionMode);
        map.putBoolean("extensionsAvailable", extensionsAvailable);
        map.putBoolean("motionDetected", motionDetected);
        map.putDouble("motionScore", motionScore);
        map.putInt("targetFps", targetFps);
        map.putInt("width", actualWidth);
        map.putInt("height", actualHeight);
        return map;
    }

    private static void emitIfPossible() {
        // Copies the static field into a local so the checks and the emit all use the same
        // context.
        ReactContext context = reactContext;
        // With no context, or no active JS instance, the update is only stored. It becomes visible
        // on the next getCaptureTelemetry pull.
        if (context == null || !context.hasActiveCatalystInstance()) {
            return;
        }
        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_CAPTURE_STATE, toWritableMap());
    }
}
