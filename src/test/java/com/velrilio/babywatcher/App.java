package com.velrilio.babywatcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and plays the JavaScript side against its React context. */
final class App {
  private App() {}

  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static ReactContext react() {
    return ((ReactApplication) RuntimeEnvironment.getApplication())
        .getReactNativeHost()
        .getReactInstanceManager()
        .getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  static <T extends NativeModule> T module(String name) {
    return (T) react().getNativeModule(name);
  }

  /** Calls a promise method as JavaScript does and returns what it resolved. */
  static Object resolve(Consumer<PromiseImpl> call) {
    PromiseImpl promise = new PromiseImpl();
    call.accept(promise);
    idle();
    assertTrue("promise settled", promise.isSettled());
    return promise.getValue();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets virtual time run on, 10 ms a step, until the condition holds (5 s of real time at most). */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (!condition.getAsBoolean()) {
      assertTrue("condition not reached in time", System.nanoTime() < deadline);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(2);
    }
  }

  /** The next event of that name that JavaScript receives. */
  static Object event(String name) throws InterruptedException {
    Pair<?, ?>[] found = new Pair<?, ?>[1];
    await(() -> {
      for (Pair<String, Object> e; found[0] == null && (e = react().getJSEvents().poll()) != null; ) {
        found[0] = e.first.equals(name) ? e : null;
      }
      return found[0] != null;
    });
    return found[0].second;
  }
}
