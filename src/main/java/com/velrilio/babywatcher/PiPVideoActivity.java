/*
 * Shows the held WebRTC track in its own window and asks to enter 16:9 picture-in-picture from
 * onCreate. It finishes itself if there is no track, no EGL context or PiP fails. It uses the
 * renderer that PiPVideoTrackHolder pre-warmed, already a sink of the track, and otherwise builds
 * one. The renderer is released in onStop and onDestroy, and each actual release asks the holder
 * to pre-warm a replacement, which onRestart swaps back in. Once PiP ends, the next onResume
 * brings MainActivity forward and finishes this activity.
 */
package com.velrilio.babywatcher;

import static android.view.Window.FEATURE_NO_TITLE;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.widget.FrameLayout;

import com.oney.WebRTCModule.EglUtils;

import java.util.Collections;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Minimal Activity that renders WebRTC video frames inside a Picture-in-Picture
 * window (API 26+).
 */
public class PiPVideoActivity extends Activity {

    /**
     * Read from the holder at creation and re-read in onRestart; the renderer is removed from it
     * as a sink on release.
     */
    private VideoTrack videoTrack;
    private FrameLayout container;
    private SurfaceViewRenderer renderer;
    /**
     * True only while renderer is initialized or came pre-warmed. It makes release run once when
     * both onStop and onDestroy call it.
     */
    private boolean rendererInitialized = false;
    /**
     * Set when PiP ends; consumed by the next onResume.
     */
    private boolean leavingPiP = false;

    /**
     * Detaches the sink, frees the renderer and nulls it, then asks the holder to pre-warm a
     * replacement for a returning window. A second call sees renderer null and returns.
     */
    private void releaseRenderer() {
        if (renderer == null || !rendererInitialized) {
            return;
        }
        if (videoTrack != null) {
            try {
                videoTrack.removeSink(renderer);
            } catch (Exception e) {
                // Ignore sink detach races while leaving PiP.
            }
        }
        try {
            renderer.release();
        } catch (Exception e) {
            // Ignore release failures.
        }
        rendererInitialized = false;
        renderer = null;
        PiPVideoTrackHolder.preWarm(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        videoTrack = PiPVideoTrackHolder.getTrack();
        // Nothing to show without a held track.
        if (videoTrack == null) {
            finish();
            return;
        }

        container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);

        // A renderer that takeRenderer returns is already initialized and attached as a sink, so
        // it is used as is. takeRenderer also forgets it, so this activity now owns its release.
        SurfaceViewRenderer prewarmed = PiPVideoTrackHolder.takeRenderer();
        if (prewarmed != null) {
            renderer = prewarmed;
            rendererInitialized = true;
        } else {
            EglBase.Context eglContext = EglUtils.getRootEglBaseContext();
            if (eglContext == null) {
                finish();
                return;
            }
            renderer = new SurfaceViewRenderer(this);
            renderer.setZOrderOnTop(true);
            try {
                renderer.init(eglContext, null);
                renderer.setEnableHardwareScaler(true);
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                // Marked initialized before addSink, so if addSink throws, the release in
                // onDestroy still frees the renderer.
                rendererInitialized = true;
                videoTrack.addSink(renderer);
            } catch (Exception e) {
                finish();
                return;
            }
        }
        container.addView(renderer, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(container);

        // The empty action list gives the PiP window no custom buttons. Below API 26, or if
        // entering PiP throws, the activity finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9))
                    .setActions(Collections.emptyList())
                    .build();
                enterPictureInPictureMode(params);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        releaseRenderer();
        super.onDestroy();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig);
        // Only the exit is recorded here; the restore is acted on in onResume.
        if (!isInPiP) {
            leavingPiP = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (leavingPiP) {
            leavingPiP = false;
            // REORDER_TO_FRONT brings the existing MainActivity forward, and this activity
            // finishes, so leaving PiP lands in the main UI.
            Intent restore = new Intent(this, MainActivity.class);
            restore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(restore);
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop released the renderer; the pre-warmed one takes its place when the window shows
        // again.
        SurfaceViewRenderer prewarmed = renderer == null ? PiPVideoTrackHolder.takeRenderer() : null;
        // Acts only when onStop had nulled the renderer and a pre-warmed one exists. The old view
        // is removed from the container, and the track is re-read in case setStreamURL changed it.
        if (prewarmed != null) {
            videoTrack = PiPVideoTrackHolder.getTrack();
            renderer = prewarmed;
            rendererInitialized = true;
            container.removeAllViews();
            container.addView(renderer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing on each stop frees the renderer while hidden; onRestart picks up the
        // pre-warmed replacement.
        releaseRenderer();
    }
}
