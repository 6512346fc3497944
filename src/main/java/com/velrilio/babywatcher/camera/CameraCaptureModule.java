/*
 * Lets JavaScript pull the latest capture telemetry snapshot on demand. The constructor also hands
 * the React context to CameraCaptureTelemetry, so later updates can be pushed as events. Any
 * failure while building the snapshot rejects the promise with E_CAPTURE_TELEMETRY.
 */
package com.velrilio.babywatcher.camera;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CameraCaptureModule extends ReactContextBaseJavaModule {
    public CameraCaptureModule(ReactApplicationContext reactContext) {
        super(reactContext);
        CameraCaptureTelemetry.setReactContext(reactContext);
    }

    @Override
    public String getName() {
        return "CameraCapture";
    }

    @ReactMethod
    public void getCaptureTelemetry(Promise promise) {
        try {
            promise.resolve(CameraCaptureTelemetry.toWritableMap());
        } catch (Exception e) {
            promise.reject("E_CAPTURE_TELEMETRY", e);
        }
    }
}
