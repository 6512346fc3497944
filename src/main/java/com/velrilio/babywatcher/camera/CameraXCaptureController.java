/*
 * Adapts the WebRTC capture-controller base type to CameraX. It passes the requested width, height
 * and frame rate to the superclass. When asked for a capturer, it creates a
 * CameraXExtensionsVideoCapturer for the chosen facing and keeps it so switchCamera can reach it.
 */
package com.velrilio.babywatcher.camera;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.oney.WebRTCModule.AbstractVideoCaptureController;
import com.oney.WebRTCModule.ReactBridgeUtil;

import org.webrtc.VideoCapturer;

/**
 * Video capture controller that feeds WebRTC with frames from CameraX.
 */
public class CameraXCaptureController extends AbstractVideoCaptureController {
    private final ReactApplicationContext reactContext;
    private final boolean useFrontCamera;
    private CameraXExtensionsVideoCapturer cameraXCapturer;

    public CameraXCaptureController(ReactApplicationContext reactContext, ReadableMap constraintsVideo) {
        super(
                constraintsVideo.getInt("width"),
                constraintsVideo.getInt("height"),
                constraintsVideo.getInt("frameRate")
        );
        this.reactContext = reactContext;
        String facingMode = ReactBridgeUtil.getMapStrValue(constraintsVideo, "facingMode");
        // An absent facingMode or "user" selects the front camera. Any other value, such as
        // "environment", selects the back camera.
        this.useFrontCamera = facingMode == null || "user".equals(facingMode);
    }

    @Override
    protected VideoCapturer createVideoCapturer() {
        cameraXCapturer = new CameraXExtensionsVideoCapturer(reactContext, useFrontCamera);
        return cameraXCapturer;
    }

    /**
     * Does nothing until createVideoCapturer has run, since there is no capturer to switch yet.
     */
    public void switchCamera() {
        if (cameraXCapturer != null) {
            cameraXCapturer.switchCamera();
        }
    }
}
