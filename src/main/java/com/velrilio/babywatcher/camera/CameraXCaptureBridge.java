/*
 * Chooses the capture controller for a WebRTC video track. It registers the React context with
 * telemetry and tries to build a CameraXCaptureController from the video constraints. If that
 * throws anything, it logs the failure and returns a CameraCaptureController built from the given
 * enumerator and constraints instead.
 */
package com.velrilio.babywatcher.camera;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.oney.WebRTCModule.AbstractVideoCaptureController;
import com.oney.WebRTCModule.CameraCaptureController;

import org.webrtc.CameraEnumerator;

public final class CameraXCaptureBridge {
    private static final String TAG = "CameraXCaptureBridge";

    private CameraXCaptureBridge() {
    }

    public static AbstractVideoCaptureController create(
            ReactApplicationContext reactContext,
            CameraEnumerator cameraEnumerator,
            ReadableMap constraintsVideo
    ) {
        // Catches Throwable rather than Exception, so Errors raised during construction also take
        // the fallback path.
        try {
            CameraCaptureTelemetry.setReactContext(reactContext);
            return new CameraXCaptureController(reactContext, constraintsVideo);
        } catch (Throwable exception) {
            Log.e(TAG, "CameraX capture failed; falling back to Camera2", exception);
            return new CameraCaptureController(cameraEnumerator, constraintsVideo);
        }
    }
}
