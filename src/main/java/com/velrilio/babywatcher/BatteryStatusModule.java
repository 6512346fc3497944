/*
 * Answers a promise-based battery query from JavaScript. getStatus first reads the sticky battery
 * broadcast for the charging state and a level scaled to a percentage. If the broadcast gave no
 * usable level, it falls back to the BatteryManager capacity property. The resolved map always
 * holds a boolean "charging" and a "level" that is either null or an integer clamped to 0–100. Any
 * exception rejects the promise with E_BATTERY_STATUS.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * Reads battery level and charging state.
 */
public class BatteryStatusModule extends ReactContextBaseJavaModule {

  public BatteryStatusModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "BatteryStatus";
  }

  @ReactMethod
  public void getStatus(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      WritableMap map = Arguments.createMap();

      Intent intent = readStickyBattery(context);
      // These defaults stand when there is no sticky broadcast: not charging, and the level stays
      // unknown until the fallback runs.
      boolean charging = false;
      Integer percent = null;

      if (intent != null) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging. A missing status (-1) counts as not charging.
        charging =
            status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Rejects a missing level (-1) and a scale of zero or less, which would otherwise divide
        // by zero. Example: level 37 with scale 50 gives round(3700 / 50) = 74.
        if (level >= 0 && scale > 0) {
          percent = Math.round((level * 100f) / scale);
        }
      }

      // The fallback runs only when the broadcast left percent unset. Capacity values outside
      // 0–100, such as negative error values, are discarded.
      if (percent == null) {
        BatteryManager bm =
            (BatteryManager)
                context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
          int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
          if (capacity >= 0 && capacity <= 100) {
            percent = capacity;
          }
        }
      }

      if (percent == null) {
        map.putNull("level");
      } else {
        // The clamp keeps the reported level within 0–100 even when the broadcast level exceeds
        // its scale.
        map.putInt("level", Math.max(0, Math.min(100, percent)));
      }

      map.putBoolean("charging", charging);
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("E_BATTERY_STATUS", e);
    }
  }

  /**
   * Registering a null receiver subscribes to nothing. The call just returns the last sticky
   * ACTION_BATTERY_CHANGED intent, or null when there is none.
   */
  private static Intent readStickyBattery(Context context) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    return context.registerReceiver(null, filter);
  }
}
