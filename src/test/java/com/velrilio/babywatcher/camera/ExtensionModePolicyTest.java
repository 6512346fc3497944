/*
 * Checks the extension mode policy's rules on Robolectric's virtual clock. A score of 8 or more is
 * motion, ten still frames in a row pick the preferred low-light mode, and three moving frames in
 * a row return to mode 0 (NONE). A switch within 3 s of the last one is held and made on the next
 * frame that qualifies.
 */
package com.velrilio.babywatcher.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ExtensionModePolicyTest {
    private final ExtensionModePolicy policy = new ExtensionModePolicy();

    @Test
    public void streaksOfTenStillAndThreeMovingFramesSwitchModes() {
        cooldown();
        policy.setPreferredLowLightMode(3);
        assertTrue(policy.isMotionDetected(8.0));
        assertFalse(policy.isMotionDetected(7.9));
        // 7.9, just under the threshold, counts as still, so the tenth such frame switches.
        scores(9, 7.9);
        assertEquals(Integer.valueOf(3), policy.onMotionScore(7.9));
        cooldown();
        // A still frame breaks the moving streak.
        for (double score : new double[] {8.0, 50, 1, 8.0, 50}) {
            assertNull(policy.onMotionScore(score));
        }
        // 8.0 and 50 move, 1 resets the streak, and then 8.0, 50 and this 8.0 are three moving
        // frames in a row.
        assertEquals(Integer.valueOf(0), policy.onMotionScore(8.0));
        assertEquals("NONE", policy.getCurrentModeName());
    }

    @Test
    public void changesWaitThreeSecondsAfterTheLastAndAreRetriedThen() {
        cooldown();
        policy.setPreferredLowLightMode(2);
        scores(9, 0);
        assertEquals(Integer.valueOf(2), policy.onMotionScore(0));
        scores(3, 20);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2990));
        scores(1, 20);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        // At exactly 3000 ms after the switch, the held change goes through on this fifth moving
        // frame.
        assertEquals(Integer.valueOf(0), policy.onMotionScore(20));
    }

    private static void cooldown() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    }

    /** That many frames of one score, none of which may switch the mode. */
    private void scores(int frames, double score) {
        for (int i = 0; i < frames; i++) {
            assertNull(policy.onMotionScore(score));
        }
    }
}
