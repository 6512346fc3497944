/*
 * Scores motion for each frame from bytes of the first element of image.getPlanes(), sampled on a
 * 4-pixel grid. The score is the root-mean-square difference from the previous frame's samples and
 * is passed to the listener. The first frame, or one whose sample count differs from the previous
 * one, scores 0 and becomes the new baseline. Frames with no entries, no buffer, non-positive
 * dimensions or strides, or a grid point beyond the buffer are skipped without notifying the
 * listener or changing the baseline. Exceptions are logged and swallowed.
 */
package com.velrilio.babywatcher.camera;

import android.util.Log;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Y-plane difference score used to detect motion/shake between consecutive frames,
 * computed on a sampling grid. Runs on the analysis executor.
 */
public class MotionStabilityAnalyzer {
    private static final String TAG = "MotionStabilityAnalyzer";
    private static final int SAMPLE_STEP = 4;

    /**
     * Baseline for the next frame. It isn't synchronized, so an instance must be fed from one
     * thread at a time.
     */
    private byte[] previousY;
    private final Listener listener;

    public interface Listener {
        void onMotionScore(double score);
    }

    public MotionStabilityAnalyzer(Listener listener) {
        this.listener = listener;
    }

    public void analyzeFrame(ImageProxy image) {
        try {
            if (image.getPlanes().length == 0) {
                return;
            }

            ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
            ByteBuffer buffer = yPlane.getBuffer();
            if (buffer == null) {
                return;
            }

            int width = image.getWidth();
            int height = image.getHeight();
            int rowStride = image.getPlanes()[0].getRowStride();
            int pixelStride = image.getPlanes()[0].getPixelStride();

            if (width <= 0 || height <= 0 || rowStride <= 0 || pixelStride <= 0) {
                return;
            }

            // Ceiling division on each axis. Example: 640 × 480 gives 160 × 120 = 19,200 samples.
            int sampleCount = ((width + SAMPLE_STEP - 1) / SAMPLE_STEP) *
                    ((height + SAMPLE_STEP - 1) / SAMPLE_STEP);
            byte[] sample = new byte[sampleCount];
            int index = 0;
            for (int y = 0; y < height; y += SAMPLE_STEP) {
                int row = y * rowStride;
                for (int x = 0; x < width; x += SAMPLE_STEP) {
                    // Applying both strides lets rows with padding and interleaved pixel layouts
                    // be sampled at the right bytes.
                    int offset = row + x * pixelStride;
                    if (offset >= 0 && offset < buffer.capacity()) {
                        sample[index++] = buffer.get(offset);
                    } else {
                        // An out-of-range offset abandons the frame, leaving previousY unchanged
                        // and skipping the listener.
                        return;
                    }
                }
            }

            double score = 0.0;
            if (previousY != null && previousY.length == sample.length) {
                long diff = 0;
                for (int i = 0; i < sample.length; i++) {
                    long delta = (sample[i] & 0xFF) - (previousY[i] & 0xFF);
                    // A long accumulator: even 19,200 samples at the largest squared byte delta
                    // stay far inside its range.
                    diff += delta * delta;
                }
                // Example: four samples with deltas 2, -2, 0 and 4 give a sum of squares of 24, a
                // mean of 6 and a score of about 2.45.
                score = Math.sqrt(diff / (double) sample.length);
            }

            previousY = sample;
            listener.onMotionScore(score);
        } catch (Exception exception) {
            Log.w(TAG, "Motion analysis skipped", exception);
        }
    }
}
