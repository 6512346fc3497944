/*
 * Counts consecutive frames below, and at or above, the motion threshold, and derives a desired
 * mode from those streaks. Three moving frames in a row ask for NONE. Ten still frames ask for the
 * preferred low-light mode, if one is set. A new mode is applied and returned only when it differs
 * from the current mode and at least 3000 ms have passed since the last applied change; otherwise
 * onMotionScore returns null.
 */
package com.velrilio.babywatcher.camera;

import android.os.SystemClock;

/**
 * Decides from motion scores when to switch between NONE and the preferred low-light
 * extension mode (NIGHT/HDR/AUTO). Changes are debounced.
 */
public class ExtensionModePolicy {
    private static final double MOTION_THRESHOLD = 8.0;
    private static final int STABLE_FRAMES_TO_ENABLE = 10;
    private static final int MOTION_FRAMES_TO_DISABLE = 3;
    private static final long REBIND_COOLDOWN_MS = 3000;

    // Mode values: 0 = NONE, 2 = HDR, 3 = NIGHT, 5 = AUTO
    private int currentMode = 0;
    private int preferredLowLightMode = 0;
    private int stableFrameStreak;
    private int motionFrameStreak;
    /**
     * Starts at 0, so the cooldown can only block a first change made within three seconds of
     * boot.
     */
    private long lastRebindAt;

    public void setPreferredLowLightMode(int mode) {
        preferredLowLightMode = mode;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public String getCurrentModeName() {
        return modeName(currentMode);
    }

    public static String modeName(int mode) {
        switch (mode) {
            case 2:
                return "HDR";
            case 3:
                return "NIGHT";
            case 5:
                return "AUTO";
            default:
                return "NONE";
        }
    }

    public boolean isMotionDetected(double stabilityScore) {
        // Inclusive: a score of exactly 8.0 counts as motion, the same way onMotionScore treats
        // it.
        return stabilityScore >= MOTION_THRESHOLD;
    }

    /**
     * @return target extension mode, or null if no rebind should occur yet.
     */
    public Integer onMotionScore(double stabilityScore) {
        if (stabilityScore < MOTION_THRESHOLD) {
            // Each score resets the opposite streak, so the streaks only ever count consecutive
            // frames.
            stableFrameStreak++;
            motionFrameStreak = 0;
        } else {
            motionFrameStreak++;
            stableFrameStreak = 0;
        }

        int desired = currentMode;
        if (motionFrameStreak >= MOTION_FRAMES_TO_DISABLE) {
            desired = 0;
        } else if (stableFrameStreak >= STABLE_FRAMES_TO_ENABLE) {
            // With no preferred mode (0), a still streak keeps the current mode rather than
            // forcing NONE.
            desired = preferredLowLightMode != 0
                    ? preferredLowLightMode
                    : currentMode;
        }

        if (desired == currentMode) {
            return null;
        }

        // Streaks aren't reset by this check, so a blocked change is retried on later frames.
        // Example: a still streak reaches 10 at 1000 ms after the last change and gets null. The
        // first frame at 3000 ms or later applies the change.
        if (SystemClock.elapsedRealtime() - lastRebindAt < REBIND_COOLDOWN_MS) {
            return null;
        }

        currentMode = desired;
        lastRebindAt = SystemClock.elapsedRealtime();
        return desired;
    }
}
