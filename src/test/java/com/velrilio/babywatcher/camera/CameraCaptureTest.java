/*
 * Checks camera capture behind the WebRTC module's getUserMedia. A request with width, height and
 * frame rate binds one ImageAnalysis use case on the front or back camera the provider returns.
 * Images pushed into that camera arrive as VideoFrames on the stream's track. Applying new
 * constraints rebinds the use case, switching moves it to the other camera, and releasing the
 * track unbinds it and emits an end event. A request without a size takes the Camera2 path. Each
 * track opened through start is kept in a static list and released after the test, and both
 * cameras then get their extension modes reset.
 */
package com.velrilio.babywatcher.camera;

import static androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA;
import static androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageProxy.PlaneProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.google.common.util.concurrent.Futures;
import com.oney.WebRTCModule.WebRTCModule;
import com.velrilio.babywatcher.App;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStream;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    /**
     * Static so that the static start helper can record each track, and cleared after every test.
     */
    static final List<String> tracks = new ArrayList<>();

    @Before
    public void launch() {
        App.launch(new Intent());
    }

    @After
    public void release() {
        for (String track : tracks) {
            webrtc().mediaStreamTrackRelease(track);
        }
        tracks.clear();
        App.idle();
        // Both cameras are reset to no extension modes, so nothing set in one test carries into
        // the next.
        camera(DEFAULT_FRONT_CAMERA).setSupportedExtensionModes();
        camera(DEFAULT_BACK_CAMERA).setSupportedExtensionModes();
    }

    @Test
    public void userFacingCaptureFeedsFrontCameraFramesToTheTrack() throws Exception {
        // With no facing mode the front camera is bound, so user-facing is the default.
        ReadableMap stream = start(8, 6, 30, null);
        List<VideoFrame> received = new CopyOnWriteArrayList<>();
        // The lookup is private in WebRTCModule, so it is reached through reflection.
        Method find = WebRTCModule.class.getDeclaredMethod("getStreamForReactTag", String.class);
        find.setAccessible(true);
        ((MediaStream) find.invoke(webrtc(), stream.getString("streamId")))
                .videoTracks.get(0).addSink(received::add);

        assertEquals(new Size(8, 6), bound(DEFAULT_FRONT_CAMERA).getTargetResolution());
        assertTrue(camera(DEFAULT_BACK_CAMERA).getUseCases().isEmpty());
        // An 8 by 6 image with luma 200, rotation 90 and timestamp 1234.
        camera(DEFAULT_FRONT_CAMERA).onImage(frame(8, 6, 200, 90, 1234));
        // Frames reach the sink on another thread, so the test waits for the first one.
        App.await(() -> !received.isEmpty());
        VideoFrame frame = received.get(0);
        assertEquals(90, frame.getRotation());
        assertEquals(1234, frame.getTimestampNs());
        // Index 47 is the last of the 8 × 6 = 48 luma bytes, so the whole Y plane carries the luma
        // value.
        assertEquals((byte) 200, frame.getBuffer().getDataY().get(47));
        // A byte inside the V plane keeps the grey value 128.
        assertEquals((byte) 128, frame.getBuffer().getDataV().get(5));
    }

    @Test
    public void formatChangeRebindsSwitchMovesCameraAndReleaseEndsTheTrack() throws Exception {
        // "environment" binds the back camera.
        String track = start(8, 6, 30, "environment").getString("trackId");
        assertEquals(new Size(8, 6), bound(DEFAULT_BACK_CAMERA).getTargetResolution());
        assertTrue(camera(DEFAULT_FRONT_CAMERA).getUseCases().isEmpty());

        // The new constraints carry 16 by 12 at 15 fps and no facing mode.
        webrtc().mediaStreamTrackApplyConstraints(track, video(16, 12, 15, null));
        App.idle();
        assertEquals(new Size(16, 12), bound(DEFAULT_BACK_CAMERA).getTargetResolution());

        webrtc().mediaStreamTrackSwitchCamera(track);
        App.idle();
        // Switching keeps the size from the last constraints.
        assertEquals(new Size(16, 12), bound(DEFAULT_FRONT_CAMERA).getTargetResolution());
        assertTrue(camera(DEFAULT_BACK_CAMERA).getUseCases().isEmpty());

        webrtc().mediaStreamTrackRelease(track);
        App.idle();
        assertTrue(camera(DEFAULT_FRONT_CAMERA).getUseCases().isEmpty());
        // Releasing the track emits mediaStreamTrackEnded with its id.
        assertEquals(track, ((ReadableMap) App.event("mediaStreamTrackEnded")).getString("trackId"));
    }

    @Test
    public void constraintsWithoutSizeFallBackToCamera2() {
        // Only a facing mode is given, with no width, height or frame rate.
        JavaOnlyMap video = new JavaOnlyMap();
        video.putString("facingMode", "user");
        JavaOnlyMap constraints = new JavaOnlyMap();
        constraints.putMap("video", video);
        PromiseImpl promise = new PromiseImpl();
        webrtc().getUserMedia(constraints, promise);
        // The Camera2 stand-in has no camera on this JVM, so only it rejects this way.
        assertEquals("E_NO_CAMERA", promise.getErrorCode());
    }

    static WebRTCModule webrtc() {
        return App.react().getNativeModule(WebRTCModule.class);
    }

    static Camera camera(CameraSelector selector) {
        // getUnchecked waits for the provider's future and rethrows any failure unchecked.
        return Futures.getUnchecked(ProcessCameraProvider.getInstance(App.react()))
                .camera(selector);
    }

    static ImageAnalysis bound(CameraSelector selector) {
        List<ImageAnalysis> useCases = camera(selector).getUseCases();
        // Exactly one bound use case is required before it is returned.
        assertEquals(1, useCases.size());
        return useCases.get(0);
    }

    /**
     * Facing mode is only added when it is not null, so a null value leaves the camera choice to
     * the module.
     */
    static JavaOnlyMap video(int width, int height, int fps, String facingMode) {
        JavaOnlyMap video = new JavaOnlyMap();
        video.putInt("width", width);
        video.putInt("height", height);
        video.putInt("frameRate", fps);
        if (facingMode != null) {
            video.putString("facingMode", facingMode);
        }
        return video;
    }

    /** getUserMedia as JavaScript calls it; the track is released after the test. */
    static ReadableMap start(int width, int height, int fps, String facingMode) {
        JavaOnlyMap constraints = new JavaOnlyMap();
        constraints.putMap("video", video(width, height, fps, facingMode));
        // The promise's resolved value is the stream map.
        ReadableMap stream = (ReadableMap) App.resolve(p -> webrtc().getUserMedia(constraints, p));
        // The track is recorded before the test goes on, so it is released even if a later assert
        // fails.
        tracks.add(stream.getString("trackId"));
        return stream;
    }

    static PlaneProxy plane(int rowStride, int pixelStride, byte[] bytes) {
        return new PlaneProxy(ByteBuffer.wrap(bytes), rowStride, pixelStride);
    }

    /** A packed YUV 4:2:0 frame of one luma value and grey chroma. */
    static ImageProxy frame(int width, int height, int luma, int rotation, long timestamp) {
        // For 8 by 6 this is 48 luma bytes and 12 bytes for each chroma plane.
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        Arrays.fill(y, (byte) luma);
        Arrays.fill(u, (byte) 128);
        return new ImageProxy(width, height, new PlaneProxy[] {
                plane(width, 1, y), plane(width / 2, 1, u), plane(width / 2, 1, u.clone())
        }, rotation, timestamp);
    }
}
