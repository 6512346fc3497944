/*
 * Lets JavaScript control the session's foreground service and the watcher noise monitor. The
 * start methods first commit the session flag and role to the BabyWatcherSession preferences and
 * then start BabyWatcherForegroundService with the role in an extra. stopService clears those
 * values before stopping the service. The other methods toggle keep-screen-on for the current
 * activity, save noise settings through WatcherNoiseSettingsStore, return the monitor's last
 * telemetry snapshot and consume a one-shot pending-open flag.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

public class ForegroundServiceModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;
  @NonNull
  @Override
  public String getName() {
    return "ForegroundServiceModule";
  }

  public ForegroundServiceModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  /**
   * From Android O, a service started from the background must go through startForegroundService
   * and must call startForeground soon after.
   */
  private void startFgCompat(Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      reactContext.startForegroundService(intent);
    } else {
      reactContext.startService(intent);
    }
  }

  /**
   * These values must match the private copies in BabyWatcherForegroundService, which reads the
   * same file and keys.
   */
  public static final String SESSION_PREFS = "BabyWatcherSession";
  public static final String NAV_PREFS = "BabyWatcherNav";
  public static final String KEY_SESSION_ACTIVE = "session_active";
  public static final String KEY_SESSION_ROLE = "session_role";
  public static final String KEY_PENDING_OPEN = "pending_open_session";

  @ReactMethod
  public void setKeepScreenOn(final boolean enable) {
    // Window flags must change on the UI thread, and if no activity or window is attached the call
    // does nothing.
    reactContext.runOnUiQueueThread(
        new Runnable() {
          @Override
          public void run() {
            if (getCurrentActivity() != null && getCurrentActivity().getWindow() != null) {
              if (enable) {
                getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              } else {
                getCurrentActivity()
                    .getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              }
            }
          }
        });
  }

  @ReactMethod
  public void startService(String role) {
    // Any role other than exactly transmitter, including null, becomes watcher.
    String normalized = BabyWatcherForegroundService.ROLE_TRANSMITTER.equals(role)
        ? BabyWatcherForegroundService.ROLE_TRANSMITTER
        : BabyWatcherForegroundService.ROLE_WATCHER;
    // commit writes synchronously, so the flag and role are stored before the service is started.
    reactContext.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_SESSION_ACTIVE, true)
        .putString(KEY_SESSION_ROLE, normalized)
        .commit();

    Intent serviceIntent = new Intent(reactContext, BabyWatcherForegroundService.class);
    serviceIntent.putExtra(BabyWatcherForegroundService.EXTRA_ROLE, normalized);
    startFgCompat(serviceIntent);
  }

  /** Inicia el monitor de ruido del vigilante en el servicio foreground. */
  @ReactMethod
  public void startWatcherNoiseMonitor(int peerConnectionId) {
    // Negative ids are ignored here, and the service also requires an id of 0 or more before it
    // starts the monitor.
    if (peerConnectionId < 0) {
      return;
    }
    reactContext.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_SESSION_ACTIVE, true)
        .putString(KEY_SESSION_ROLE, BabyWatcherForegroundService.ROLE_WATCHER)
        .commit();

    Intent serviceIntent = new Intent(reactContext, BabyWatcherForegroundService.class);
    serviceIntent.putExtra(BabyWatcherForegroundService.EXTRA_ROLE, BabyWatcherForegroundService.ROLE_WATCHER);
    serviceIntent.putExtra(BabyWatcherForegroundService.EXTRA_WATCHER_PEER_ID, peerConnectionId);
    startFgCompat(serviceIntent);
  }

  @ReactMethod
  public void stopService() {
    // The flag is cleared before the service stops, so if the system recreates the service, it
    // sees an inactive session and stops itself.
    reactContext.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_SESSION_ACTIVE, false)
        .remove(KEY_SESSION_ROLE)
        .commit();

    Intent serviceIntent = new Intent(reactContext, BabyWatcherForegroundService.class);
    reactContext.stopService(serviceIntent);
  }

  @ReactMethod
  public void stopWatcherNoiseMonitor() {
    SharedPreferences sp = reactContext.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    boolean sessionOn = sp.getBoolean(KEY_SESSION_ACTIVE, false);
    // With no active session, the monitor is stopped directly instead of starting a service that
    // would only stop itself. Otherwise, the stop action goes through the service so its
    // notification is rebuilt.
    if (!sessionOn) {
      WatcherNoiseMonitor.getInstance().stop();
      return;
    }
    Intent serviceIntent = new Intent(reactContext, BabyWatcherForegroundService.class);
    serviceIntent.putExtra(BabyWatcherForegroundService.EXTRA_ROLE, BabyWatcherForegroundService.ROLE_WATCHER);
    serviceIntent.setAction(BabyWatcherForegroundService.ACTION_STOP_WATCHER_NOISE);
    startFgCompat(serviceIntent);
  }

  @ReactMethod
  public void peekWatcherNoiseSnapshot(Promise promise) {
    try {
      // A null snapshot resolves to null rather than a map. timestampMs is sent as a double
      // because the bridge map has no long type.
      WatcherNoiseMonitor.NoiseTelemetrySnapshot snapshot = WatcherNoiseMonitor.getInstance().getLastTelemetrySnapshot();
      if (snapshot == null) {
        promise.resolve(null);
        return;
      }
      WritableMap map = Arguments.createMap();
      map.putBoolean("available", snapshot.available);
      map.putInt("decibels", snapshot.decibels);
      map.putDouble("level", snapshot.level);
      map.putBoolean("alarming", snapshot.alarming);
      map.putDouble("timestampMs", snapshot.timestampMs);
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("E_NOISE_SNAPSHOT", e.getMessage(), e);
    }
  }

  /** Sincroniza umbrales y opciones del monitor de ruido. */
  @ReactMethod
  public void syncWatcherNoiseSettings(ReadableMap opts) {
    if (opts == null) {
      return;
    }
    // Each key is written only when it is present with the expected type, and all other keys keep
    // their stored values. For example, a noiseThresholdDb of 64.6 rounds to 65 before
    // clampThreshold is applied.
    SharedPreferences.Editor ed = WatcherNoiseSettingsStore.prefs(reactContext).edit();
    if (opts.hasKey("notifications")
        && opts.getType("notifications") == ReadableType.Boolean) {
      ed.putBoolean("notifications", opts.getBoolean("notifications"));
    }
    if (opts.hasKey("noiseThresholdDb")
        && opts.getType("noiseThresholdDb") == ReadableType.Number) {
      ed.putInt(
          "noiseThresholdDb",
          WatcherNoiseSettingsStore.clampThreshold((int) Math.round(opts.getDouble("noiseThresholdDb"))));
    }
    if (opts.hasKey("soundEnabled") && opts.getType("soundEnabled") == ReadableType.Boolean) {
      ed.putBoolean("soundEnabled", opts.getBoolean("soundEnabled"));
    }
    if (opts.hasKey("vibrationEnabled")
        && opts.getType("vibrationEnabled") == ReadableType.Boolean) {
      ed.putBoolean("vibrationEnabled", opts.getBoolean("vibrationEnabled"));
    }
    if (opts.hasKey("visualAlarmEnabled")
        && opts.getType("visualAlarmEnabled") == ReadableType.Boolean) {
      ed.putBoolean("visualAlarmEnabled", opts.getBoolean("visualAlarmEnabled"));
    }
    // commit persists the settings before this method returns.
    ed.commit();
  }

  @ReactMethod
  public void consumePendingOpenSession(Promise promise) {
    // Reads and then clears the flag, so each time it is set, it resolves true at most once.
    SharedPreferences nav = reactContext.getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE);
    boolean pending = nav.getBoolean(KEY_PENDING_OPEN, false);
    if (pending) {
      nav.edit().putBoolean(KEY_PENDING_OPEN, false).apply();
    }
    promise.resolve(pending);
  }

}
