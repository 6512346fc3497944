/*
 * Runs the app under Robolectric and prints a watcher session as JavaScript would drive it. `main`
 * runs this class through JUnitCore, prints each failure's trace and exits with 0 or 1.
 * `watcherSession` launches `MainActivity`, takes `ForegroundServiceModule` from the React
 * context, syncs the noise settings, opens the peer and starts the monitor. It then builds the
 * service from the start intent that Robolectric recorded. Sixteen ticks of tone audio follow, and
 * for each the two `watcher_noise` events and the notification text are printed. The noise
 * snapshot is peeked before and after the service stops.
 */
package com.velrilio.babywatcher.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.oney.WebRTCModule.WebRTCModule;
import com.velrilio.babywatcher.BabyWatcherForegroundService;
import com.velrilio.babywatcher.ForegroundServiceModule;
import com.velrilio.babywatcher.MainActivity;
import com.velrilio.babywatcher.WebRtcPeerConnectionAccess;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.webrtc.PeerConnection;

/**
 * Starts the app under Robolectric (the Android host) and plays its JavaScript side: a watcher
 * session whose noise monitor hears the transmitter's loud, then quiet, audio.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  /**
   * The same id opens the peer connection, starts the monitor and fetches the connection back, so
   * all three calls must agree.
   */
  private static final int PEER_ID = 1;
  /**
   * Sizes each tone buffer and is passed with the audio, so both sides use 48 kHz.
   */
  private static final int SAMPLE_RATE = 48000;

  /**
   * Lets the example run as a plain program: the exit code is 0 only when every test passed.
   */
  public static void main(String[] args) {
    Result result = new JUnitCore().run(StartExample.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void watcherSession() throws Exception {
    // `setup()` takes the activity through create, start and resume, and the React context is read
    // after that.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Application app = activity.getApplication();
    ReactContext js =
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    ForegroundServiceModule fgService =
        (ForegroundServiceModule) js.getNativeModule("ForegroundServiceModule");

    // Threshold 60 dB with notifications on, synced before the monitor starts.
    WritableMap settings = Arguments.createMap();
    settings.putDouble("noiseThresholdDb", 60);
    settings.putBoolean("notifications", true);
    fgService.syncWatcherNoiseSettings(settings);
    // The peer must exist before `startWatcherNoiseMonitor`, because the monitor samples it and
    // `getPeerConnection` later looks it up by the same id.
    js.getNativeModule(WebRTCModule.class).peerConnectionInit(Arguments.createMap(), PEER_ID);

    fgService.startWatcherNoiseMonitor(PEER_ID);
    // Robolectric only records `startService`, so the recorded intent is used to build the service
    // and run create, then `startCommand` with flags 0 and start id 1.
    Intent sent = shadowOf(app).getNextStartedService();
    ServiceController<BabyWatcherForegroundService> service =
        Robolectric.buildService(BabyWatcherForegroundService.class, sent).create().startCommand(0, 1);
    System.out.println("Service started as watcher on peer " + PEER_ID);

    // The watcher's own peer connection, into which the transmitter's remote audio is injected.
    PeerConnection transmitter = WebRtcPeerConnectionAccess.getPeerConnection(js, PEER_ID);
    for (int tick = 0; tick < 16; tick++) {
      // Ticks 0 to 7 send 0.9 and ticks 8 to 15 send 0.02, so the level rises past the threshold
      // and then falls back.
      double amplitude = tick < 8 ? 0.9 : 0.02;
      transmitter.receiveRemoteAudio(tone(amplitude), SAMPLE_RATE);
      System.out.println("Transmitter sends a tone at amplitude " + amplitude + ":");
      int decibels = 0;
      // Only events whose name starts with `watcher_noise` count, and the loop ends after two of
      // them per tick; other events are polled off and dropped.
      for (int events = 0; events < 2; ) {
        // Virtual time runs on while the monitor's worker samples the peer every 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The 10 ms poll timeout also gives the sampler thread real time to run.
        Pair<String, Object> event = js.getJSEvents().poll(10, TimeUnit.MILLISECONDS);
        if (event != null && event.first.startsWith("watcher_noise")) {
          System.out.println("  " + event.first + " " + event.second);
          if (event.first.equals("watcher_noise_level")) {
            // Keeps the tick's decibels so the notification check below can look for the same
            // number.
            decibels = ((ReadableMap) event.second).getInt("decibels");
          }
          events++;
        }
      }
      // The worker updates the notification right after it emits the events.
      String text = notificationText(app);
      // Re-reads up to 100 times, 10 ms apart (about 1 s of real time), until the text shows
      // "<decibels> dB"; after that it prints whatever text is shown.
      for (int wait = 0; wait < 100 && !text.contains(decibels + " dB"); wait++) {
        Thread.sleep(10);
        text = notificationText(app);
      }
      System.out.println("  notification: " + text);
    }

    // Peeked after the quiet phase, so it shows the state that the last ticks left.
    PromiseImpl snapshot = new PromiseImpl();
    fgService.peekWatcherNoiseSnapshot(snapshot);
    System.out.println("peekWatcherNoiseSnapshot: " + snapshot.getValue());

    // Robolectric does not tear the service down on `stopService`, so the controller destroys it
    // before the second peek.
    fgService.stopService();
    service.destroy();
    PromiseImpl afterStop = new PromiseImpl();
    fgService.peekWatcherNoiseSnapshot(afterStop);
    System.out.println("Service stopped; peekWatcherNoiseSnapshot: " + afterStop.getValue());
  }

  /**
   * Needs notification 1001 to be posted already; `String.valueOf` turns a missing text into
   * "null".
   */
  private static String notificationText(Application app) {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    Notification shown = shadowOf(notifications).getNotification(1001);
    return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /** A quarter second of a 440 Hz tone at the given amplitude (0..1). */
  private static short[] tone(double amplitude) {
    // 48000 / 4 = 12000 samples, which is 250 ms at this rate.
    short[] samples = new short[SAMPLE_RATE / 4];
    for (int i = 0; i < samples.length; i++) {
      // Scales to the 16-bit range, so an amplitude of 0.9 peaks at about 0.9 × 32767 ≈ 29490.
      samples[i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
    }
    return samples;
  }
}
