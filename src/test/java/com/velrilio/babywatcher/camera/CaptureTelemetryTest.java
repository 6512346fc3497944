/*
 * Drives the capture module end to end on Robolectric and checks the capture-state events it sends
 * to JavaScript. After start, the next event describes the bound capture. Each frame handed to the
 * front camera stub through feed then yields one event carrying the motion flag, the score and the
 * extension mode the policy picked. Events are taken from the React context stub's event queue, so
 * waiting for them never moves the virtual clock that the mode cooldown reads.
 */
package com.velrilio.babywatcher.camera;

import static androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA;
import static com.velrilio.babywatcher.camera.CameraCaptureTest.camera;
import static com.velrilio.babywatcher.camera.CameraCaptureTest.frame;
import static com.velrilio.babywatcher.camera.CameraCaptureTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.facebook.react.bridge.ReadableMap;
import com.velrilio.babywatcher.App;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CaptureTelemetryTest {
    private final CameraCaptureTest capture = new CameraCaptureTest();

    @Before
    public void launch() {
        capture.launch();
    }

    @After
    public void release() {
        capture.release();
    }

    @Test
    public void telemetryReportsTheCaptureAndItsMotion() throws Exception {
        start(8, 6, 15, null);
        ReadableMap bound = state();
        assertTrue(bound.getBoolean("usingCameraX"));
        assertEquals("NONE", bound.getString("extensionMode"));
        assertFalse(bound.getBoolean("extensionsAvailable"));
        assertEquals(15, bound.getInt("targetFps"));
        assertEquals(8, bound.getInt("width"));
        assertEquals(6, bound.getInt("height"));

        // The first frame scores no motion. The second, luma 100 after 0, differs by 100 at every
        // sample, so its RMS score is 100.
        assertFalse(feed(0).getBoolean("motionDetected"));
        ReadableMap moving = feed(100);
        assertTrue(moving.getBoolean("motionDetected"));
        assertEquals(100, moving.getDouble("motionScore"), 1e-9);
        CameraCaptureModule module = App.module("CameraCapture");
        // The map stub defines no equals, so the event and the resolved telemetry are compared by
        // toString, which lists keys in insertion order.
        assertEquals(moving.toString(), App.resolve(module::getCaptureTelemetry).toString());
    }

    @Test
    public void stillFramesPickNightHdrAutoInOrderAndMotionReturnsToNoneAfterCooldown()
            throws Exception {
        // Each case pairs the supported extension modes with the mode that ten still frames should
        // pick; the last case, with all three, shows NIGHT preferred.
        Object[][] cases = {{new Integer[0], "NONE"}, {new Integer[] {5}, "AUTO"},
                {new Integer[] {2, 5}, "HDR"}, {new Integer[] {3, 2, 5}, "NIGHT"}};
        for (Object[] c : cases) {
            Integer[] modes = (Integer[]) c[0];
            camera(DEFAULT_FRONT_CAMERA).setSupportedExtensionModes(modes);
            start(8, 6, 15, null);
            assertEquals(modes.length > 0, state().getBoolean("extensionsAvailable"));
            // Moves the virtual clock past the 3 s cooldown so the switch on the tenth still frame
            // is not held.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            for (int i = 1; i < 10; i++) {
                assertEquals("NONE", feed(50).getString("extensionMode"));
            }
            // Luma 50 again scores no motion, so this is the tenth still frame in a row.
            assertEquals(c[1], feed(50).getString("extensionMode"));
            // The NIGHT capture is left running for the motion checks below; the earlier ones are
            // released before the next start.
            if (modes.length < 3) {
                release();
            }
        }
        // The third moving frame comes within 3 s of the switch to NIGHT: held until then.
        feed(100);
        // Luma 0 after 100 still differs by 100, so this is the second moving frame, not a still
        // one.
        feed(0);
        assertEquals("NIGHT", feed(100).getString("extensionMode"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Once past the cooldown, a fourth moving frame makes the held switch.
        assertEquals("NONE", feed(0).getString("extensionMode"));
    }

    /** The next state event, awaited without moving the virtual clock the cooldown reads. */
    private static ReadableMap state() throws InterruptedException {
        Pair<String, Object> e;
        // Events with other names are skipped; the loop gives up only when a poll waits 5 s with
        // nothing queued.
        while ((e = App.react().getJSEvents().poll(5, TimeUnit.SECONDS)) != null) {
            if (e.first.equals(CameraCaptureTelemetry.EVENT_CAPTURE_STATE)) {
                return (ReadableMap) e.second;
            }
        }
        throw new AssertionError("no capture state");
    }

    /** One frame of that luma to the front camera, and the telemetry it brings. */
    private static ReadableMap feed(int luma) throws InterruptedException {
        // Keeps the started 8 by 6 size, since a frame of another size would rebase motion and
        // score 0.
        camera(DEFAULT_FRONT_CAMERA).onImage(frame(8, 6, luma, 0, 1));
        return state();
    }
}
