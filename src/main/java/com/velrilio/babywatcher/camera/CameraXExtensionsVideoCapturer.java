/*
 * Implements WebRTC's VideoCapturer on top of CameraXSessionController. initialize stores the
 * observer and creates the session controller. startCapture reports the start to the observer and
 * then hands size, fps and observer to the controller. stopCapture, dispose, format changes and
 * camera switches are forwarded to the controller when it exists. initialize must run before
 * startCapture, which uses both the observer and the controller without null checks.
 */
package com.velrilio.babywatcher.camera;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

public class CameraXExtensionsVideoCapturer implements VideoCapturer {
    private final ReactApplicationContext reactContext;
    private final boolean useFrontCamera;

    private CameraXSessionController sessionController;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;

    /**
     * Holds the last requested format, written by both changeCaptureFormat and startCapture.
     */
    private int width;
    private int height;
    private int fps;

    public CameraXExtensionsVideoCapturer(ReactApplicationContext reactContext, boolean useFrontCamera) {
        this.reactContext = reactContext;
        this.useFrontCamera = useFrontCamera;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Before initialize, or after dispose, a format change is only recorded here.
        if (sessionController != null) {
            sessionController.changeFormat(width, height, fps);
        }
    }

    @Override
    public void dispose() {
        if (sessionController != null) {
            sessionController.dispose();
            // Clearing the controller turns later stop, switch and format calls into no-ops. A new
            // initialize is required before startCapture can be called again.
            sessionController = null;
        }
    }

    @Override
    public void initialize(
            SurfaceTextureHelper surfaceTextureHelper,
            Context applicationContext,
            CapturerObserver capturerObserver
    ) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
        this.sessionController = new CameraXSessionController(reactContext, useFrontCamera);
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Reports a successful start (true) before the session binds. Binding completes later,
        // asynchronously.
        capturerObserver.onCapturerStarted(true);
        sessionController.start(width, height, fps, capturerObserver);
    }

    @Override
    public void stopCapture() {
        if (sessionController != null) {
            sessionController.stop();
        }
        if (capturerObserver != null) {
            // The stop is reported to the observer even when no controller exists.
            capturerObserver.onCapturerStopped();
        }
    }

    public void switchCamera() {
        if (sessionController != null) {
            sessionController.switchCamera();
        }
    }
}
