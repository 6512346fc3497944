/*
 * Process-wide synchronized store for the single WebRTC track shown in PiP, plus at most one
 * pre-warmed SurfaceViewRenderer already attached to it as a sink. set and clear release the old
 * pre-warmed renderer before changing the track. takeRenderer hands the renderer to the caller and
 * forgets it, so the holder releases only renderers it still holds.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.util.Log;

import com.oney.WebRTCModule.EglUtils;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Holds the live WebRTC video track shared by PiPModule and PiPVideoActivity,
 * together with an optional pre-warmed renderer attached to it.
 */
public class PiPVideoTrackHolder {

    private static final String TAG = "PiPVideoTrackHolder";

    private static VideoTrack videoTrack;
    private static SurfaceViewRenderer preWarmedRenderer;
    /**
     * True only after both init and addSink of preWarmedRenderer succeeded.
     */
    private static boolean rendererReady = false;

    /**
     * No-op without a track or context, or when a ready renderer already exists. Otherwise it
     * builds one on the shared root EGL context, and any failure leaves the holder with no
     * renderer.
     */
    public static synchronized void preWarm(Context context) {
        if (videoTrack == null || context == null || (rendererReady && preWarmedRenderer != null)) return;
        releaseRenderer();
        EglBase.Context eglContext = EglUtils.getRootEglBaseContext();
        if (eglContext == null) return;
        try {
            preWarmedRenderer = new SurfaceViewRenderer(context);
            preWarmedRenderer.setZOrderOnTop(true);
            preWarmedRenderer.init(eglContext, null);
            preWarmedRenderer.setEnableHardwareScaler(true);
            preWarmedRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            videoTrack.addSink(preWarmedRenderer);
            rendererReady = true;
        } catch (Exception e) {
            Log.e(TAG, "preWarm failed", e);
            releaseRenderer();
        }
    }

    /**
     * The caller becomes responsible for removing the sink and releasing; null when nothing is
     * pre-warmed.
     */
    public static synchronized SurfaceViewRenderer takeRenderer() {
        SurfaceViewRenderer value = preWarmedRenderer;
        preWarmedRenderer = null;
        rendererReady = false;
        return value;
    }

    /**
     * Not synchronized itself, so it is called only from synchronized methods. removeSink is
     * skipped unless the sink was actually added.
     */
    private static void releaseRenderer() {
        if (preWarmedRenderer == null) return;
        if (videoTrack != null && rendererReady) {
            try {
                videoTrack.removeSink(preWarmedRenderer);
            } catch (Exception e) {
                // Renderer may already be gone.
            }
        }
        try {
            preWarmedRenderer.release();
        } catch (Exception e) {
            // Prewarm is best-effort.
        }
        preWarmedRenderer = null;
        rendererReady = false;
    }

    public static synchronized void set(VideoTrack track, Context context) {
        // Releasing while the old track is still stored removes the sink from the track it was
        // added to.
        releaseRenderer();
        videoTrack = track;
        if (track != null && context != null) {
            preWarm(context);
        }
    }

    public static synchronized VideoTrack getTrack() {
        return videoTrack;
    }

    public static synchronized void clear() {
        releaseRenderer();
        videoTrack = null;
    }
}
