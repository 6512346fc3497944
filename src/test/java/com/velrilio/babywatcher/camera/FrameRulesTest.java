/*
 * Unit tests for the parts of the frame path, fed hand-built frames from CameraCaptureTest's
 * helpers. They cover the analyzer's rate limit and image closing, the converter's copy of Y, U
 * and V planes into I420, and the motion score over a sparse luma grid with its rebasing and
 * skipping rules.
 */
package com.velrilio.babywatcher.camera;

import static com.velrilio.babywatcher.camera.CameraCaptureTest.frame;
import static com.velrilio.babywatcher.camera.CameraCaptureTest.plane;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageProxy.PlaneProxy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    @Test
    public void analyzerDeliversAtMostTargetFpsButScoresAndClosesEveryFrame() throws Exception {
        List<VideoFrame> delivered = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        CameraXImageAnalyzer analyzer = new CameraXImageAnalyzer(new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {}

            @Override
            public void onCapturerStopped() {}

            @Override
            public void onFrameCaptured(VideoFrame frame) {
                delivered.add(frame);
            }
        }, scores::add, 2);
        ImageProxy first = frame(4, 4, 10, 0, 1);
        ImageProxy tooSoon = frame(4, 4, 10, 0, 2);
        ImageProxy unconvertible =
                new ImageProxy(4, 4, new PlaneProxy[] {first.getPlanes()[0]}, 0, 3);
        ImageProxy next = frame(4, 4, 10, 0, 4);

        analyzer.analyze(first);
        // Falls in the same 500 ms interval as first, so it is scored and closed but not
        // delivered.
        analyzer.analyze(tooSoon);
        assertEquals(1, delivered.size());
        Thread.sleep(600); // past the 500 ms interval of 2 fps
        analyzer.analyze(unconvertible);
        analyzer.analyze(next); // the failed frame didn't use up the interval
        assertEquals(Arrays.asList(1L, 4L),
                Arrays.asList(delivered.get(0).getTimestampNs(), delivered.get(1).getTimestampNs()));
        assertEquals(4, scores.size());
        for (ImageProxy image : new ImageProxy[] {first, tooSoon, unconvertible, next}) {
            assertTrue(image.isClosed());
        }
    }

    @Test
    public void converterCopiesPackedAndStridedPlanesIntoI420() {
        byte[] packedY = new byte[16];
        byte[] paddedY = new byte[24];
        for (int i = 0; i < 16; i++) {
            packedY[i] = (byte) i;
            // Rows of 6 bytes with 2 of padding: pixel 5 (row 1, column 1) goes to index 1 * 6 + 1
            // = 7.
            paddedY[i / 4 * 6 + i % 4] = (byte) i;
        }
        // U interleaved (pixel stride 2) in rows of 5 bytes; V packed.
        PlaneProxy u = plane(5, 2, new byte[] {20, -1, 21, -1, -1, 22, -1, 23});
        PlaneProxy v = plane(2, 1, new byte[] {30, 31, 32, 33});

        VideoFrame packed = YuvFrameConverter.toVideoFrame(
                new ImageProxy(4, 4, new PlaneProxy[] {plane(4, 1, packedY), u, v}, 0, 1));
        assertArrayEquals(packedY, bytes(packed.getBuffer().getDataY()));
        assertArrayEquals(new byte[] {20, 21, 22, 23}, bytes(packed.getBuffer().getDataU()));
        assertArrayEquals(new byte[] {30, 31, 32, 33}, bytes(packed.getBuffer().getDataV()));

        // The same planes, with Y in 6-byte rows; the 2 padding bytes of each row are left out,
        // giving the packed 16 bytes.
        VideoFrame padded = YuvFrameConverter.toVideoFrame(
                new ImageProxy(4, 4, new PlaneProxy[] {plane(6, 1, paddedY), u, v}, 0, 1));
        assertArrayEquals(packedY, bytes(padded.getBuffer().getDataY()));
        // Two planes instead of three give null.
        assertNull(
                YuvFrameConverter.toVideoFrame(new ImageProxy(4, 4, new PlaneProxy[] {u, v}, 0, 1)));
    }

    @Test
    public void motionScoreIsRmsOfUnsignedLumaOnTheSampleGrid() {
        List<Double> scores = new ArrayList<>();
        MotionStabilityAnalyzer motion = new MotionStabilityAnalyzer(scores::add);
        motion.analyzeFrame(frame(8, 8, 127, 0, 1));
        // 128 read unsigned is 1 above 127 at each sample, so the RMS is 1; read as a signed byte
        // it would be -128, which is 255 away.
        motion.analyzeFrame(frame(8, 8, 128, 0, 1));
        // Rows of 12 bytes, the last 4 padding; only (1, 1) changes, which is off the 4-pixel grid.
        byte[] padded = new byte[96];
        for (int i = 0; i < 64; i++) {
            padded[i / 8 * 12 + i % 8] = (byte) 128;
        }
        // Index 13 is row 1, column 1; on an 8 by 8 frame the samples sit only at rows and columns
        // 0 and 4.
        padded[13] = 0;
        motion.analyzeFrame(new ImageProxy(8, 8, new PlaneProxy[] {plane(12, 1, padded)}, 0, 1));
        ImageProxy oneSampleUp = frame(8, 8, 128, 0, 1);
        // Index 4 * 8 + 4 = 36 is the sample at (4, 4), so the RMS is sqrt(4 * 4 / 4) = 2.
        oneSampleUp.getPlanes()[0].getBuffer().put(4 * 8 + 4, (byte) 132);
        motion.analyzeFrame(oneSampleUp); // one of four samples differs by 4
        assertEquals(Arrays.asList(0.0, 1.0, 0.0, 2.0), scores);
    }

    @Test
    public void motionRebasesOnSizeChangeAndSkipsFramesItCannotSample() {
        List<Double> scores = new ArrayList<>();
        MotionStabilityAnalyzer motion = new MotionStabilityAnalyzer(scores::add);
        motion.analyzeFrame(frame(8, 8, 200, 0, 1));
        // A 4 by 4 frame after an 8 by 8 one: the new size becomes the base and scores 0.
        motion.analyzeFrame(frame(4, 4, 0, 0, 1));
        // An 8-byte plane is far short of the 8 rows the frame claims, so the frame is skipped
        // with no score, as is the one with no planes.
        motion.analyzeFrame(
                new ImageProxy(8, 8, new PlaneProxy[] {plane(8, 1, new byte[8])}, 0, 1));
        motion.analyzeFrame(new ImageProxy(4, 4, new PlaneProxy[0], 0, 1));
        // Compared with the 4 by 4 frame of luma 0, since the skipped frames did not replace it:
        // every sample differs by 3.
        motion.analyzeFrame(frame(4, 4, 3, 0, 1));
        assertEquals(Arrays.asList(0.0, 0.0, 3.0), scores);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // Reads through a duplicate so that the buffer's own position stays put.
        buffer.duplicate().get(out);
        return out;
    }
}
