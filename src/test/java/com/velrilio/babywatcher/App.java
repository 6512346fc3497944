package com.velrilio.babywatcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.oney.WebRTCModule.WebRTCModule;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does and plays the JavaScript side against its React context. */
public final class App {
  private App() {}

  /** Starts the app as in a new process, whose noise monitor begins afresh. */
  public static ActivityController<MainActivity> launch(Intent intent) {
    WatcherNoiseMonitor.getInstance().stop();
    ReflectionHelpers.setStaticField(WatcherNoiseMonitor.class, "INSTANCE", null);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Starts the service the app last asked Android for, as Android does. */
  static ServiceController<BabyWatcherForegroundService> startedService() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertNotNull("service start requested", intent);
    return Robolectric.buildService(BabyWatcherForegroundService.class, intent)
        .create()
        .startCommand(0, 1);
  }

  public static ReactContext react() {
    return ((ReactApplication) RuntimeEnvironment.getApplication())
        .getReactNativeHost()
        .getReactInstanceManager()
        .getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  public static <T extends NativeModule> T module(String name) {
    return (T) react().getNativeModule(name);
  }

  /** Calls a promise method as JavaScript does and returns what it resolved. */
  public static Object resolve(Consumer<PromiseImpl> call) {
    PromiseImpl promise = new PromiseImpl();
    call.accept(promise);
    idle();
    assertTrue("promise settled", promise.isSettled());
    return promise.getValue();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets virtual time run on, 10 ms a step, until the condition holds (5 s of real time at most). */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (!condition.getAsBoolean()) {
      assertTrue("condition not reached in time", System.nanoTime() < deadline);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(2);
    }
  }

  /** The next event of that name that JavaScript receives. */
  public static Object event(String name) throws InterruptedException {
    Pair<?, ?>[] found = new Pair<?, ?>[1];
    await(() -> {
      for (Pair<String, Object> e; found[0] == null && (e = react().getJSEvents().poll()) != null; ) {
        found[0] = e.first.equals(name) ? e : null;
      }
      return found[0] != null;
    });
    return found[0].second;
  }

  /** JavaScript opens the peer connection unless open and starts the noise monitor on it. */
  static ServiceController<BabyWatcherForegroundService> watch(int peerId) {
    if (WebRtcPeerConnectionAccess.getPeerConnection(react(), peerId) == null) {
      react().getNativeModule(WebRTCModule.class).peerConnectionInit(Arguments.createMap(), peerId);
    }
    App.<ForegroundServiceModule>module("ForegroundServiceModule").startWatcherNoiseMonitor(peerId);
    return startedService();
  }

  /** The transmitter's audio reaches the peer at that level (0..1). */
  static void audio(int peerId, double level) {
    WebRtcPeerConnectionAccess.getPeerConnection(react(), peerId)
        .receiveRemoteAudio(new short[] {(short) Math.round(level * 32767)}, 48000);
  }

  /** JavaScript syncs these noise settings (name, on, ...). */
  static void settings(Object... pairs) {
    WritableMap map = Arguments.createMap();
    for (int i = 0; i < pairs.length; i += 2) {
      map.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
    }
    App.<ForegroundServiceModule>module("ForegroundServiceModule").syncWatcherNoiseSettings(map);
  }

  /** The next noise sample JavaScript receives: the level map, with the tick's "alarming" put in. */
  static ReadableMap sample() throws InterruptedException {
    WritableMap level = (WritableMap) event("watcher_noise_level");
    level.putBoolean("alarming", ((ReadableMap) event("watcher_noise_alarm")).getBoolean("alarming"));
    return level;
  }

  /** The first of the next 40 samples (10 s of the app's time) that is done. */
  static ReadableMap sampleUntil(Predicate<ReadableMap> done) throws InterruptedException {
    for (int tick = 0; tick < 40; tick++) {
      ReadableMap sample = sample();
      if (done.test(sample)) {
        return sample;
      }
    }
    throw new AssertionError("no such sample in 40 ticks");
  }
}
