/*
 * Checks the alarm sound and vibration modules under Robolectric. The sound loop must repeat its
 * tone until stop releases the generator, and a restart must release the old generator and leave a
 * single cadence. Vibration must pulse on and off until stop cancels it. The
 * `NoiseAlarmNativeController` singleton and the static release counter are reset before and after
 * each test, so no state carries between tests.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.VibratorManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmModulesTest.ReleasedToneGenerator.class)
public class AlarmModulesTest {
  /** Counts the tone generators released, which Robolectric's own shadow does not. */
  @Implements(ToneGenerator.class)
  public static class ReleasedToneGenerator extends ShadowToneGenerator {
    /**
     * Static, so it counts across every shadow instance; `resetController` zeroes it.
     */
    static int released;

    @Implementation
    protected void release() {
      released++;
    }
  }

  @Before
  @After
  public void resetController() {
    // Releases whatever the last test left, and idling runs the queued main-looper work before the
    // singleton is nulled, so the next `getInstance` builds a fresh controller.
    NoiseAlarmNativeController.getInstance(RuntimeEnvironment.getApplication()).releaseAllAsync();
    App.idle();
    ReflectionHelpers.setStaticField(NoiseAlarmNativeController.class, "instance", null);
    // Zeroed after the release above, so that release does not count toward the next test.
    ReleasedToneGenerator.released = 0;
  }

  private static int tones() {
    return ShadowToneGenerator.getPlayedTones().size();
  }

  private static void idleFor(long ms) {
    // Advances the main looper's virtual clock and runs every task that comes due on the way.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void alarmLoopRepeatsTheToneUntilStopReleasesIt() throws Exception {
    App.launch(new Intent());
    AlarmSoundModule sound = App.module("AlarmSoundModule");
    sound.startAlarmLoop();
    // The loop is timed, so virtual time has to run on; three tones prove that it repeats.
    App.await(() -> tones() >= 3);
    // Each tone played has type 93 and lasts 180 ms.
    assertTrue(ShadowToneGenerator.getPlayedTones().stream()
        .allMatch(t -> t.type() == 93 && t.duration().equals(Duration.ofMillis(180))));

    sound.stopAlarmLoop();
    App.idle();
    // Counted after stop: two more seconds must add no tones, so nothing stays scheduled.
    int played = tones();
    idleFor(2000);
    assertEquals(played, tones());
    // Exactly one release for the one generator the loop used.
    assertEquals(1, ReleasedToneGenerator.released);
  }

  @Test
  public void restartingTheLoopReleasesTheOldToneAndKeepsOneCadence() {
    App.launch(new Intent());
    AlarmSoundModule sound = App.module("AlarmSoundModule");
    sound.startAlarmLoop();
    // A second start without a stop must release the first generator, as the count of 1 below
    // shows.
    sound.startAlarmLoop();
    App.idle();
    assertEquals(1, ReleasedToneGenerator.released);
    idleFor(1000);
    // One chain plays at 0, 420 and 840 ms.
    assertEquals(3, tones());
  }

  @Test
  public void alarmPulsesRepeatUntilStopCancels() throws Exception {
    App.launch(new Intent());
    ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(VibratorManager.class).getDefaultVibrator());
    AlarmVibrationModule vibration = App.module("AlarmVibrationModule");
    vibration.startAlarmPulse();
    // On, then off, then on again shows the pulse repeats rather than vibrating once.
    App.await(vibrator::isVibrating);
    App.await(() -> !vibrator.isVibrating());
    App.await(vibrator::isVibrating);

    vibration.stopAlarmPulse();
    App.idle();
    assertTrue(vibrator.isCancelled());
    // Two more seconds after the cancel must bring no new vibration.
    idleFor(2000);
    assertFalse(vibrator.isVibrating());
  }
}
