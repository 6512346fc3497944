/*
 * Checks the watcher noise monitor end to end through the React context. `@Before` launches the
 * app afresh, which resets the monitor singleton. Tests open a peer, start the monitor and build
 * the service with `App.watch`, then feed a level with `App.audio` and read the level and alarm
 * events as samples. The tests cover alarm latching, alarm outputs per setting, stop through the
 * service or directly, a stop racing a delivery, a new session's starting level and a peer closing
 * or failing. `assertStopped` checks that the monitor is silent afterwards.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.os.Vibrator;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.oney.WebRTCModule.WebRTCModule;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class NoiseMonitorTest {
  private static final int PEER = 3;
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> main;
  private ForegroundServiceModule fg;
  private ServiceController<BabyWatcherForegroundService> service;

  @Before
  public void launch() {
    main = App.launch(new Intent());
    fg = App.module("ForegroundServiceModule");
  }

  @After
  public void stop() {
    if (service != null) {
      service.destroy();
    }
    // Runs queued main-looper work before the activity is paused, stopped and destroyed.
    App.idle();
    main.pause().stop().destroy();
  }

  @Test
  public void loudAudioAlarmsUntilJavaScriptStopsTheMonitorThroughTheService() throws Exception {
    service = App.watch(PEER);
    App.audio(PEER, 0.9);

    // 0.9 drives the level toward 84 dB, so the sample that first alarms is already at 60 dB or
    // more.
    ReadableMap sample = App.sampleUntil(s -> s.getBoolean("alarming"));
    assertTrue(sample.getBoolean("available") && sample.getInt("decibels") >= 60);
    // Awaited because the notification is updated after the events are emitted.
    App.await(() -> notificationText().matches("Noise alarm: \\d+ dB · .*"));
    assertEquals("tone vibration", alarmOutputs());
    ReadableMap snapshot = (ReadableMap) App.resolve(fg::peekWatcherNoiseSnapshot);
    assertTrue(snapshot.getBoolean("alarming") && snapshot.getInt("decibels") >= 60);

    fg.stopWatcherNoiseMonitor();
    // While the service runs, stop is sent as an intent to it, which the test delivers as start id
    // 2.
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(BabyWatcherForegroundService.ACTION_STOP_WATCHER_NOISE, stop.getAction());
    service.withIntent(stop).startCommand(0, 2);
    assertStopped();
  }

  @Test
  public void aNewSessionStartsFromItsOwnQuietAudioNotTheLastSessionsLevel() throws Exception {
    service = App.watch(PEER);
    App.audio(PEER, 0.9);
    App.sampleUntil(s -> s.getBoolean("alarming"));
    fg.stopWatcherNoiseMonitor();
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    App.idle();
    int quiet = PEER + 1;
    App.react().getNativeModule(WebRTCModule.class).peerConnectionInit(Arguments.createMap(), quiet);
    App.audio(quiet, 0.2); // settles at 42 dB
    // Drops events left from the first session, so `App.sample` reads the new session's first
    // tick.
    App.react().getJSEvents().clear();

    fg.startWatcherNoiseMonitor(quiet);
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
    ReadableMap first = App.sample();
    assertFalse(first.getBoolean("alarming"));
    // A fresh session rises from silence towards the quiet level, not down from the loud one.
    assertTrue(first.getInt("decibels") + " dB", first.getInt("decibels") <= 42);
  }

  @Test
  public void aStopFromAnotherThreadDuringADeliveryLeavesTheAlarmsOff() throws Exception {
    service = App.watch(PEER);
    App.audio(PEER, 0.9);
    App.sampleUntil(s -> s.getBoolean("alarming"));
    // Once the next delivery has read the context, another thread stops the monitor.
    Thread stop = new Thread(WatcherNoiseMonitor.getInstance()::stop);
    // Enables the debug tag, so the "deliver rawCore=true" lines reach the stream below.
    ShadowLog.setLoggable("NoiseAlarmDbg", Log.DEBUG);
    // Discards all log output. On the first matching line it starts the stop thread from the
    // logging thread, then spins until the stop finishes or blocks. The delivery therefore cannot
    // continue before the stop has run or is waiting.
    ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
      @Override
      public void println(String line) {
        if (line.contains("deliver rawCore=true") && stop.getState() == Thread.State.NEW) {
          stop.start();
          while (stop.getState() != Thread.State.TERMINATED && stop.getState() != Thread.State.BLOCKED) {
            Thread.onSpinWait();
          }
        }
      }
    };
    try {
      // Waits until the delivery has started the stop, then gives it up to 5 s to finish.
      App.await(() -> stop.getState() != Thread.State.NEW);
      stop.join(5000);
    } finally {
      // Restores logging even when the wait fails.
      ShadowLog.stream = null;
    }
    assertStopped();
  }

  @Test
  public void withoutASessionStopIsDirect() throws Exception {
    service = App.watch(PEER);
    App.audio(PEER, 0.9);
    App.sampleUntil(s -> s.getBoolean("alarming"));
    // The session ends first, so the monitor stop below must happen without a new start intent.
    fg.stopService();

    fg.stopWatcherNoiseMonitor();
    assertNull(shadowOf(app).getNextStartedService());
    assertStopped();
  }

  @Test
  public void alarmLatchesAtTheThresholdAndReleasesOnlyThreeDbUnderIt() throws Exception {
    service = App.watch(PEER);
    // Expected alarm state, carried across samples by the lambda.
    boolean[] alarming = {false};
    // Audio level, the decibels it settles at, and the alarm outputs then (threshold 60).
    Object[][] phases = {{0.45, 57, ""}, {0.5, 60, "tone vibration"}, {0.45, 57, "tone vibration"},
        {0.4333, 56, ""}};
    for (Object[] phase : phases) {
      App.audio(PEER, (Double) phase[0]);
      App.sampleUntil(sample -> {
        int db = sample.getInt("decibels");
        // The alarm turns on at 60 dB, stays on down to 57 and turns off below 57 or when
        // unavailable. So 57 is quiet before an alarm but still alarming after one, and 56
        // releases it.
        alarming[0] = sample.getBoolean("available") && (db >= 60 || alarming[0] && db >= 57);
        assertEquals("at " + db + " dB", alarming[0], sample.getBoolean("alarming"));
        // Stops at the first sample that settles at the phase's decibels.
        return db == (Integer) phase[1];
      });
      assertEquals("at " + phase[1] + " dB", phase[2], alarmOutputs());
    }
    App.await(() -> notificationText().startsWith("56 dB · "));
  }

  @Test
  public void alarmSoundAndVibrationFollowTheirSettingsAndNeedNotifications() throws Exception {
    service = App.watch(PEER);
    App.audio(PEER, 0.9);
    // Each row holds notifications, sound, vibration, the expected alarming and the expected
    // outputs. With notifications off there is no alarm even though sound and vibration are on.
    Object[][] cases = {{true, false, true, true, "vibration"}, {true, true, false, true, "tone"},
        {false, true, true, false, ""}};
    for (Object[] c : cases) {
      App.settings("notifications", c[0], "soundEnabled", c[1], "vibrationEnabled", c[2]);
      App.idle();
      App.react().getJSEvents().clear();
      App.sample(); // a tick in flight may have read the settings before
      ReadableMap sample = App.sampleUntil(s -> s.getInt("decibels") >= 60);
      assertEquals(c[3], sample.getBoolean("alarming"));
      assertEquals(c[4], alarmOutputs());
    }
  }

  @Test
  public void closedOrFailedPeerGivesUnavailableSamplesAndClearsTheAlarm() throws Exception {
    // Runs twice: the first peer is closed through `WebRTCModule` and the second loses its
    // connection; each gets its own watch.
    for (int peer = PEER; peer <= PEER + 1; peer++) {
      service = App.watch(peer);
      App.audio(peer, 0.9);
      App.sampleUntil(s -> s.getBoolean("alarming"));

      if (peer == PEER) {
        App.react().getNativeModule(WebRTCModule.class).peerConnectionClose(peer);
      } else {
        WebRtcPeerConnectionAccess.getPeerConnection(App.react(), peer).loseConnection();
      }
      assertFalse(App.sampleUntil(s -> !s.getBoolean("available")).getBoolean("alarming"));
      ReadableMap snapshot = (ReadableMap) App.resolve(fg::peekWatcherNoiseSnapshot);
      assertFalse(snapshot.getBoolean("available") || snapshot.getBoolean("alarming"));
      assertEquals("", alarmOutputs());
      App.await(() -> notificationText().equals("The session keeps running in the background"));
      // Destroyed before the next round starts a new service.
      service.destroy();
    }
  }

  /**
   * Joins each sampler thread for up to 5 s so that no late tick lands after the checks.
   */
  private void assertStopped() throws Exception {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("WatcherNoiseSampler")) {
        thread.join(5000);
      }
    }
    App.idle();
    App.react().getJSEvents().clear();
    assertEquals("", alarmOutputs());
    // After the second that `alarmOutputs` let pass, no new event arrived, so sampling has
    // stopped.
    assertTrue(App.react().getJSEvents().isEmpty());
    assertNull(App.resolve(fg::peekWatcherNoiseSnapshot));
    assertEquals("The session keeps running in the background", notificationText());
  }

  /** What the alarm did in the next second of the app's time: "tone", "vibration", both or "". */
  private static String alarmOutputs() throws InterruptedException {
    // Resets the shadows so only tones and vibrations from this second count.
    ShadowToneGenerator.reset();
    ShadowVibrator.reset();
    // Robolectric's virtual uptime, advanced by the `idleFor` steps inside `App.await`.
    long end = SystemClock.uptimeMillis() + 1000;
    App.await(() -> SystemClock.uptimeMillis() >= end);
    boolean vibrated = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class))
        .getPattern() != null;
    // Tone only gives "tone", and vibration only gives " vibration", which is trimmed to
    // "vibration".
    return ((ShadowToneGenerator.getPlayedTones().isEmpty() ? "" : "tone")
        + (vibrated ? " vibration" : "")).trim();
  }

  private String notificationText() {
    // A missing text becomes "null".
    Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
    return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
  }
}
