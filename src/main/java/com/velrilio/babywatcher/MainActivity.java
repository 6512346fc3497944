/*
 * Hosts the React Native UI and bridges two native events to JavaScript: opening the active
 * session and picture-in-picture changes. An intent carrying EXTRA_OPEN_ACTIVE_SESSION sets a
 * pending flag in SharedPreferences before emitting BabyWatcherOpenSession, so the request
 * survives if JS is not listening yet. On resume the activity registers itself with
 * WatcherPipOverlay, reapplies PiP parameters from PiPModule.isPiPAllowed and reports the current
 * PiP state. On destroy it detaches and clears that reference.
 */
package com.velrilio.babywatcher;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {
  private static final String NAV_PREFS = "BabyWatcherNav";
  private static final String KEY_PENDING_OPEN = "pending_open_session";
  public static final String EXTRA_OPEN_ACTIVE_SESSION = "open_active_session";

  /**
   * Returns silently when no React instance or context exists yet; the pending flag written by
   * handleSessionNavIntent covers that case.
   */
  private void emitOpenActiveSession() {
    ReactInstanceManager reactInstanceManager = getReactInstanceManager();
    if (reactInstanceManager == null) return;
    ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
    if (reactContext == null) return;
    try {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("BabyWatcherOpenSession", null);
    } catch (Exception ignored) {
      // JS aún no escucha; queda pending en SharedPreferences.
    }
  }

  /**
   * Sends pipModeChanged with an isInPiPMode boolean, and is skipped, like emitOpenActiveSession,
   * when React is not running.
   */
  private void emitPiPModeChanged(boolean isInPiPMode) {
    ReactInstanceManager reactInstanceManager = getReactInstanceManager();
    if (reactInstanceManager == null) return;
    ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
    if (reactContext == null) return;
    try {
      WritableMap params = Arguments.createMap();
      params.putBoolean("isInPiPMode", isInPiPMode);
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("pipModeChanged", params);
    } catch (Exception ignored) {
    }
  }

  /**
   * Configura la PiP nativa con relación 16:9 y, en Android 12+, la entrada automática.
   */
  public void configurePictureInPictureForWatcher(boolean autoEnterWhenLeavingWatcher) {
    // PictureInPictureParams exists only from API 26, so older devices get no PiP configuration.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      PictureInPictureParams.Builder params =
          new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
      // Auto-enter and seamless resize exist only from API 31; below that, entering PiP relies on
      // onUserLeaveHint.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        params.setAutoEnterEnabled(autoEnterWhenLeavingWatcher);
        if (autoEnterWhenLeavingWatcher) {
          params.setSeamlessResizeEnabled(true);
        }
      }
      setPictureInPictureParams(params.build());
    } catch (Exception ignored) {
    }
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "com.velrilio.babywatcher";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The boot splash theme is set before super.onCreate, so it applies when the activity's views
    // are first created.
    RNBootSplash.init(this, R.style.BootTheme);
    // Passes null instead of savedInstanceState, so no saved instance state is handed to the
    // superclass.
    super.onCreate(null);
    // On a cold start the React context usually does not exist yet, so here mostly the pending
    // flag takes effect.
    handleSessionNavIntent(getIntent());
  }

  @Override
  protected void onDestroy() {
    // The overlay is hidden only on API 31+, matching where onResume attaches it; the activity
    // reference is cleared on all versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      WatcherPipOverlay.hideAndDetachAll();
    }
    WatcherPipOverlay.setMainActivityRef(null);
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent, so later getIntent calls see this one rather than the launch
    // intent.
    setIntent(intent);
    handleSessionNavIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    WatcherPipOverlay.setMainActivityRef(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      WatcherPipOverlay.ensureAttached(this);
    }
    // Reapplied on each resume because PiPModule.isPiPAllowed can change while the activity is in
    // the background.
    configurePictureInPictureForWatcher(PiPModule.isPiPAllowed);
    // isInPictureInPictureMode is available only from API 24.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      emitPiPModeChanged(isInPictureInPictureMode());
    }
  }

  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
    // En Android 12+, AutoEnterEnabled ya maneja esto
    // Solo entrar manualmente en versiones anteriores
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      PiPModule.maybeEnterLegacyPiPIfWatching(this);
    }
  }

  @Override
  public void onPictureInPictureModeChanged(
      boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    emitPiPModeChanged(isInPictureInPictureMode);
  }

  private void handleSessionNavIntent(@Nullable Intent intent) {
    // Only intents whose open_active_session extra is true are handled; all others are ignored.
    if (intent == null || !intent.getBooleanExtra(EXTRA_OPEN_ACTIVE_SESSION, false)) return;
    SharedPreferences prefs = getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE);
    // The flag is written before emitting, so JS can still find the request if the event is
    // dropped; apply() writes asynchronously.
    prefs.edit().putBoolean(KEY_PENDING_OPEN, true).apply();
    emitOpenActiveSession();
  }
}
