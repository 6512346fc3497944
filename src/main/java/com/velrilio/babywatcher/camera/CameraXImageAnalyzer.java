/*
 * Runs for each camera frame on the analysis executor. Every frame first feeds the motion
 * analyzer. The frame is forwarded to WebRTC only if at least one target-fps interval has passed
 * since the last delivered frame. A forwarded frame is converted by YuvFrameConverter, passed to
 * the observer and released. The source image is closed in finally on every path.
 */
package com.velrilio.babywatcher.camera;

import android.util.Log;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

/**
 * Consumes YUV frames from CameraX and forwards them to WebRTC's CapturerObserver.
 */
public class CameraXImageAnalyzer implements ImageAnalysis.Analyzer {
    private static final String TAG = "CameraXImageAnalyzer";

    private final CapturerObserver capturerObserver;
    private final MotionStabilityAnalyzer motionAnalyzer;
    private final int targetFps;
    private long lastDeliveredNs;

    public CameraXImageAnalyzer(
            CapturerObserver capturerObserver,
            MotionStabilityAnalyzer.Listener motionListener,
            int targetFps
    ) {
        this.capturerObserver = capturerObserver;
        this.motionAnalyzer = new MotionStabilityAnalyzer(motionListener);
        // Clamped to at least 1 so the interval division below can never divide by zero.
        this.targetFps = Math.max(targetFps, 1);
    }

    @Override
    public void analyze(ImageProxy image) {
        try {
            motionAnalyzer.analyzeFrame(image);

            // Example: targetFps 15 gives 66,666,666 ns. A frame arriving 40 ms after the last
            // delivery is dropped, but it still counted for motion.
            long frameIntervalNs = 1_000_000_000L / targetFps;
            long nowNs = System.nanoTime();
            if (nowNs - lastDeliveredNs < frameIntervalNs) {
                return;
            }

            VideoFrame videoFrame = YuvFrameConverter.toVideoFrame(image);
            // A frame that fails conversion is dropped without moving the timestamp, so the very
            // next frame is eligible.
            if (videoFrame == null) {
                return;
            }

            capturerObserver.onFrameCaptured(videoFrame);
            videoFrame.release();
            // The timestamp advances only after a successful hand-off. A failure before this line
            // leaves the next frame eligible.
            lastDeliveredNs = nowNs;
        } catch (Exception exception) {
            Log.w(TAG, "Frame delivery skipped", exception);
        } finally {
            image.close();
        }
    }
}
