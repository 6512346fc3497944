/*
 * Reads the noise alarm settings from a private SharedPreferences file. Each getter falls back to
 * its default when the key is absent, and the threshold is clamped to 30..90 dB before use.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Noise / alarm preference defaults and SharedPreferences I/O (no JNI or WebRTC).
 */
public final class WatcherNoiseSettingsStore {

  public static final String KEY_NOISE_THRESHOLD_DB = "noiseThresholdDb";
  public static final String KEY_VISUAL_ALARM_ENABLED = "visualAlarmEnabled";
  public static final String KEY_SOUND_ENABLED = "soundEnabled";
  public static final String KEY_VIBRATION_ENABLED = "vibrationEnabled";
  public static final String KEY_NOTIFICATIONS = "notifications";

  public static final String PREFS_NAME = "BabyWatcherNoiseSettings";

  /**
   * Lies inside the clamp range, so the default passes through clampThreshold unchanged.
   */
  static final int DEFAULT_THRESHOLD_DB = 60;
  static final boolean DEFAULT_VISUAL_ALARM = true;
  static final boolean DEFAULT_SOUND = true;
  static final boolean DEFAULT_VIBRATION = true;
  static final boolean DEFAULT_NOTIFICATIONS = true;

  private WatcherNoiseSettingsStore() { }

  /**
   * Example: 25 becomes 30, 120 becomes 90, and 60 is returned unchanged.
   */
  static int clampThreshold(int raw) {
    return Math.min(90, Math.max(30, raw));
  }

  public static SharedPreferences prefs(Context context) {
    // Goes through the application context, so every caller reads the same preferences file
    // whatever context it passes.
    return context
        .getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static int readThresholdDb(Context context) {
    // A stored value outside the range is clamped on read and never rewritten.
    return clampThreshold(prefs(context).getInt(KEY_NOISE_THRESHOLD_DB, DEFAULT_THRESHOLD_DB));
  }

  public static boolean readVisualAlarmEnabled(Context context) {
    return prefs(context).getBoolean(KEY_VISUAL_ALARM_ENABLED, DEFAULT_VISUAL_ALARM);
  }

  public static boolean readSoundEnabled(Context context) {
    return prefs(context).getBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND);
  }

  public static boolean readVibrationEnabled(Context context) {
    return prefs(context).getBoolean(KEY_VIBRATION_ENABLED, DEFAULT_VIBRATION);
  }

  public static boolean readNotifications(Context context) {
    return prefs(context).getBoolean(KEY_NOTIFICATIONS, DEFAULT_NOTIFICATIONS);
  }
}
