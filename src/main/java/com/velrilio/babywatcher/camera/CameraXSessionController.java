/*
 * Owns the CameraX session behind one capturer. On its first start it obtains the camera provider
 * and then the extensions manager through chained futures. It then picks a preferred low-light
 * extension and binds an image-analysis use case whose analyzer feeds frames to WebRTC and motion
 * scores to ExtensionModePolicy and telemetry. Later starts, format changes and camera switches
 * rebind through tasks posted to the main looper, and stop unbinds there too. The started flag
 * gates every bind, and the binding flag stops two binds from overlapping.
 */
package com.velrilio.babywatcher.camera;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.extensions.ExtensionsManager;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.CapturerObserver;

/**
 * Binds CameraX image analysis, exposes frames to WebRTC and tracks available vendor extensions.
 */
public class CameraXSessionController {
    private static final String TAG = "CameraXSession";

    private final ReactApplicationContext reactContext;
    private final ExtensionModePolicy extensionModePolicy = new ExtensionModePolicy();
    /**
     * Rebind and unbind work is posted here, so it runs on the main looper in the order it was
     * posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the analyzer, so frames and motion scores are handled in order. dispose
     * shuts it down, and it is never recreated.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    /**
     * Reentry guard for bindUseCases. A call that finds it already set returns without rebinding.
     */
    private final AtomicBoolean binding = new AtomicBoolean(false);

    private boolean useFrontCamera;
    private CapturerObserver capturerObserver;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private ImageAnalysis imageAnalysis;
    private ExtensionsManager extensionsManager;
    private boolean extensionsAvailable;

    private int width;
    private int height;
    private int fps;
    /**
     * Volatile so that a bind posted to the main looper sees the latest start or stop.
     */
    private volatile boolean started;

    public CameraXSessionController(ReactApplicationContext reactContext, boolean useFrontCamera) {
        this.reactContext = reactContext;
        this.useFrontCamera = useFrontCamera;
    }

    public void changeFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        // When not started, the new format is only stored and is applied when start binds.
        if (started) {
            mainHandler.post(this::bindUseCases);
        }
    }

    public void dispose() {
        // stop only posts its unbind, so the executor can shut down before that unbind has run.
        stop();
        analysisExecutor.shutdownNow();
    }

    public void start(int width, int height, int fps, CapturerObserver capturerObserver) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.capturerObserver = capturerObserver;
        // Set before any async setup, so a stop arriving during provider setup makes the eventual
        // bind return early.
        this.started = true;

        // On a restart the provider is reused and the bind runs directly. The extension choice is
        // looked up again, as switchCamera may have changed the camera while stopped.
        if (cameraProvider != null) {
            mainHandler.post(
                    () -> {
                        resolvePreferredExtension();
                        bindUseCases();
                    }
            );
            return;
        }

        // Each future's listener runs on the executor returned by
        // ContextCompat.getMainExecutor(reactContext). The manager future is requested only after
        // the provider has been obtained.
        ListenableFuture<ProcessCameraProvider> providerFuture =
                ProcessCameraProvider.getInstance(reactContext);
        providerFuture.addListener(
                () -> {
                    try {
                        cameraProvider = providerFuture.get();
                        ListenableFuture<ExtensionsManager> managerFuture =
                                ExtensionsManager.getInstanceAsync(reactContext, cameraProvider);
                        managerFuture.addListener(
                                () -> {
                                    try {
                                        extensionsManager = managerFuture.get();
                                        resolvePreferredExtension();
                                    } catch (Exception exception) {
                                        Log.e(TAG, "ExtensionsManager init failed", exception);
                                        extensionsManager = null;
                                    }
                                    // Binds even when the extensions manager failed, so capture
                                    // continues without extensions. If the provider itself fails,
                                    // nothing is bound and only the log records it.
                                    bindUseCases();
                                },
                                ContextCompat.getMainExecutor(reactContext)
                        );
                    } catch (Exception exception) {
                        Log.e(TAG, "ProcessCameraProvider init failed", exception);
                    }
                },
                ContextCompat.getMainExecutor(reactContext)
        );
    }

    public void stop() {
        // Cleared synchronously so a bind that is already posted returns without binding. The
        // unbind itself runs later on the main looper.
        started = false;
        mainHandler.post(
                () -> {
                    if (cameraProvider != null) {
                        cameraProvider.unbindAll();
                    }
                    // Only the camera is dropped; the provider stays, so the next start rebinds
                    // without fetching it again.
                    camera = null;
                }
        );
    }

    public void switchCamera() {
        // Toggled even when not started, so the next start uses the other camera.
        useFrontCamera = !useFrontCamera;
        if (started) {
            mainHandler.post(
                    () -> {
                        resolvePreferredExtension();
                        bindUseCases();
                    }
            );
        }
    }

    private void resolvePreferredExtension() {
        // Reset first so that switching to a camera without extensions doesn't inherit the
        // previous camera's mode or availability.
        extensionsAvailable = false;
        extensionModePolicy.setPreferredLowLightMode(0);
        if (extensionsManager == null) {
            return;
        }

        // Support is checked against the selector for the camera currently chosen by
        // useFrontCamera.
        CameraSelector baseSelector = baseSelector();

        // Preference order: NIGHT (3), HDR (2), AUTO (5)
        int preferred;
        if (extensionsManager.isExtensionAvailable(baseSelector, 3)) {
            preferred = 3;
        } else if (extensionsManager.isExtensionAvailable(baseSelector, 2)) {
            preferred = 2;
        } else if (extensionsManager.isExtensionAvailable(baseSelector, 5)) {
            preferred = 5;
        } else {
            // No supported mode: the preferred mode stays 0 and extensionsAvailable stays false.
            return;
        }

        extensionModePolicy.setPreferredLowLightMode(preferred);
        extensionsAvailable = true;
    }

    private CameraSelector baseSelector() {
        return useFrontCamera
                ? CameraSelector.DEFAULT_FRONT_CAMERA
                : CameraSelector.DEFAULT_BACK_CAMERA;
    }

    private void bindUseCases() {
        if (!started || cameraProvider == null || capturerObserver == null) {
            return;
        }
        // compareAndSet checks and claims the flag in one atomic step.
        if (!binding.compareAndSet(false, true)) {
            return;
        }

        try {
            // Makes the same call stop makes before binding anew.
            cameraProvider.unbindAll();

            // Called on the analysis thread for every frame. isMotionDetected runs before
            // onMotionScore, so the flag reflects this frame's score alone. The reported mode name
            // is read after onMotionScore may have changed it.
            MotionStabilityAnalyzer.Listener motionListener = motionScore -> {
                boolean motionDetected =
                        extensionModePolicy.isMotionDetected(motionScore);
                extensionModePolicy.onMotionScore(motionScore);
                CameraCaptureTelemetry.update(
                        true,
                        extensionModePolicy.getCurrentModeName(),
                        extensionsAvailable,
                        motionDetected,
                        motionScore,
                        fps,
                        width,
                        height
                );
            };

            // A new analyzer is built on each bind with the current fps, so frame pacing follows a
            // format change only after the rebind.
            CameraXImageAnalyzer analyzer =
                    new CameraXImageAnalyzer(capturerObserver, motionListener, fps);

            imageAnalysis =
                    new ImageAnalysis.Builder()
                            .setTargetResolution(new Size(width, height))
                            .setBackpressureStrategy(0)
                            .setOutputImageFormat(1)
                            .build();

            imageAnalysis.setAnalyzer(analysisExecutor, analyzer);

            camera =
                    cameraProvider.bindToLifecycle(
                            CameraLifecycleOwner.get(reactContext),
                            baseSelector(),
                            imageAnalysis
                    );

            Log.i(
                    TAG,
                    "ImageAnalysis bound at "
                            + width
                            + "x"
                            + height
                            + " @"
                            + fps
                            + "fps"
            );
            // Right after a successful bind, telemetry reports no motion and a score of 0 until
            // the first frame's score arrives.
            CameraCaptureTelemetry.update(
                    true,
                    extensionModePolicy.getCurrentModeName(),
                    extensionsAvailable,
                    false,
                    0,
                    fps,
                    width,
                    height
            );
        } catch (Exception exception) {
            Log.e(TAG, "bindUseCases failed", exception);
        } finally {
            // Cleared in finally so a failed bind doesn't block later rebinds.
            binding.set(false);
        }
    }
}
