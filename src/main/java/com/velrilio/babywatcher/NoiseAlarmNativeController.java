/*
 * Plays the noise alarm's repeating tone and vibration pulses through one process-wide instance.
 * The start, stop, release and sync methods post their work to a main-looper Handler, so the
 * *Unsafe methods, the ToneGenerator and the Vibrator are used only on the main thread, in posting
 * order. syncNoiseAlarms is the state-driven entry point: it works out the wanted sound and
 * vibration from the alarm state and NoiseAlarmFlags, starts a loop only when it is not running
 * and stops it otherwise. Both loops repeat by re-posting runnables to the Handler until a running
 * flag is cleared.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.annotation.Nullable;

/** Sonido y vibración nativos de la alarma de ruido, ejecutados en el hilo principal. */
public final class NoiseAlarmNativeController {

  /** {@code adb shell setprop log.tag.NoiseAlarmDbg DEBUG} */
  private static final String DBG_TAG = "NoiseAlarmDbg";

  /**
   * In syncNoiseAlarms, sound and vibration each also require notifications to be true.
   */
  public static final class NoiseAlarmFlags {
    public final boolean notifications;
    public final boolean soundEnabled;
    public final boolean vibrationEnabled;

    public NoiseAlarmFlags(boolean notifications, boolean soundEnabled, boolean vibrationEnabled) {
      this.notifications = notifications;
      this.soundEnabled = soundEnabled;
      this.vibrationEnabled = vibrationEnabled;
    }

    /** Lee flags persistidos, con todo activado por defecto si no hay contexto. */
    public static NoiseAlarmFlags from(@Nullable Context context) {
      // A null context, or a null application context, yields all three flags on.
      Context app = context == null ? null : context.getApplicationContext();
      if (app == null) return new NoiseAlarmFlags(true, true, true);
      return new NoiseAlarmFlags(
          WatcherNoiseSettingsStore.readNotifications(app),
          WatcherNoiseSettingsStore.readSoundEnabled(app),
          WatcherNoiseSettingsStore.readVibrationEnabled(app));
    }
  }

  /**
   * A 180 ms tone started every 420 ms leaves 240 ms of silence per cycle.
   */
  private static final int SOUND_TONE_MS = 180;
  private static final int SOUND_TICK_MS = 420;
  /** Ciclo de vibración: pulso corto ({@link #VIB_PULSE_MS}) + hueco ({@link #VIB_BETWEEN_MS}). */
  private static final int VIB_PULSE_MS = 320;
  /**
   * One vibration pulse starts every 320 + 450 = 770 ms.
   */
  private static final int VIB_BETWEEN_MS = 450;

  /**
   * Volatile, together with the double-checked lock in getInstance, makes every caller see the
   * single instance once it is built.
   */
  private static volatile NoiseAlarmNativeController instance;

  private final Context appCtx;
  private final Handler main = new Handler(Looper.getMainLooper());

  private ToneGenerator toneGenerator;
  private Runnable soundRunnable;
  private Vibrator vibrator;
  private volatile boolean soundRunning;
  private volatile boolean vibrationRunning;

  /** Pulso de vibración repetido mientras haya alarma (en main thread). */
  private final Runnable vibTick = new Runnable() {
    @Override
    public void run() {
      if (!vibrationRunning) return;
      vibrateOnce();
      main.postDelayed(this, VIB_PULSE_MS + VIB_BETWEEN_MS);
    }
  };

  private NoiseAlarmNativeController(Context applicationContext) {
    appCtx = applicationContext;
  }

  /**
   * Only the first call's context is used; it is stored as the application context, so no activity
   * is kept.
   */
  public static NoiseAlarmNativeController getInstance(Context context) {
    if (instance == null) {
      synchronized (NoiseAlarmNativeController.class) {
        if (instance == null) {
          instance = new NoiseAlarmNativeController(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /** Solo debug (logcat); no usar en flujo normal. */
  public boolean peekSoundRunningForDebug() {
    return soundRunning;
  }

  public boolean peekVibrationRunningForDebug() {
    return vibrationRunning;
  }

  /**
   * Stops both loops and releases the ToneGenerator; a later start creates new tone and vibrator
   * objects.
   */
  public void releaseAllAsync() {
    main.post(
        () -> {
          stopSoundUnsafe();
          stopVibrationUnsafe();
        });
  }

  /**
   * Vibración intermitente de alarma; se detiene con {@link #stopAlarmVibrationPulse}.
   */
  public void startAlarmVibrationPulse() {
    main.post(() -> {
      // Stopping first removes any queued vibTick, so a restart never runs two pulse chains;
      // without a vibrator it returns with vibrationRunning false.
      stopVibrationUnsafe();
      vibrator = vibratorSafe();
      if (vibrator == null || !vibrator.hasVibrator()) return;
      vibrationRunning = true;
      vibrateOnce();
      main.postDelayed(vibTick, VIB_PULSE_MS + VIB_BETWEEN_MS);
    });
  }

  /**
   * Unlike syncNoiseAlarms, this restarts the loop even if it is already running, resetting the
   * tone cadence.
   */
  public void startSoundLoop() {
    main.post(
        () -> {
          stopSoundUnsafe();
          toneGenerator = toneGeneratorSafe();
          if (toneGenerator == null) return;
          soundRunning = true;
          soundRunnable =
              new Runnable() {
                @Override
                public void run() {
                  // The null check lets a tick that was already queued exit once stopSoundUnsafe
                  // has cleared the field.
                  if (!soundRunning || soundRunnable == null) return;
                  try {
                    if (toneGenerator != null) {
                      toneGenerator.startTone(
                          ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, SOUND_TONE_MS);
                    }
                  } catch (Exception ignored) {
                  }
                  // Re-posts every SOUND_TICK_MS whether or not the tone call threw.
                  main.postDelayed(this, SOUND_TICK_MS);
                }
              };
          main.post(soundRunnable);
        });
  }

  public void stopAlarmVibrationPulse() {
    main.post(this::stopVibrationUnsafe);
  }

  public void stopSoundLoop() {
    main.post(this::stopSoundUnsafe);
  }

  /**
   * Coordina sonido/vibración con el estado de alarma ({@code alarming}) y las preferencias del usuario.
   */
  public void syncNoiseAlarms(boolean alarming, NoiseAlarmFlags prefs) {
    // Computed on the caller's thread and captured by the posted lambda, so the main thread acts
    // on this call's values.
    boolean wantSound = alarming && prefs.notifications && prefs.soundEnabled;
    boolean wantVib = alarming && prefs.notifications && prefs.vibrationEnabled;
    main.post(
        () -> {
          if (wantSound) {
            // Not restarting a running loop keeps repeated syncs from resetting the tone cadence.
            if (!soundRunning) startSoundLoopUnsafe();
          } else {
            stopSoundUnsafe();
          }
          if (wantVib) {
            if (!vibrationRunning) {
              vibrator = vibratorSafe();
              if (vibrator != null && vibrator.hasVibrator()) {
                vibrationRunning = true;
                vibrateOnce();
                main.postDelayed(vibTick, VIB_PULSE_MS + VIB_BETWEEN_MS);
              }
            }
          } else {
            stopVibrationUnsafe();
          }
          // Logged only when the NoiseAlarmDbg tag is enabled at DEBUG level.
          if (Log.isLoggable(DBG_TAG, Log.DEBUG)) {
            Log.d(
                DBG_TAG,
                "sync alarming="
                    + alarming
                    + " soundWant="
                    + wantSound
                    + " vibWant="
                    + wantVib
                    + " soundRunning="
                    + soundRunning
                    + " vibrationRunning="
                    + vibrationRunning);
          }
        });
  }

  /**
   * Same loop as startSoundLoop but run directly; it must be called on the main thread, as
   * syncNoiseAlarms does.
   */
  private void startSoundLoopUnsafe() {
    stopSoundUnsafe();
    toneGenerator = toneGeneratorSafe();
    if (toneGenerator == null) return;
    soundRunning = true;
    soundRunnable =
        new Runnable() {
          @Override
          public void run() {
            if (!soundRunning || soundRunnable == null) return;
            try {
              if (toneGenerator != null) {
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, SOUND_TONE_MS);
              }
            } catch (Exception ignored) {
            }
            main.postDelayed(this, SOUND_TICK_MS);
          }
        };
    main.post(soundRunnable);
  }

  private void stopSoundUnsafe() {
    // The flag is cleared first so any tick still running returns; calling this when already
    // stopped changes nothing.
    soundRunning = false;
    if (soundRunnable != null) {
      main.removeCallbacks(soundRunnable);
      soundRunnable = null;
    }
    if (toneGenerator != null) {
      // Releasing frees the generator's native audio resources; a new one is created on the next
      // start.
      toneGenerator.release();
      toneGenerator = null;
    }
  }

  private void stopVibrationUnsafe() {
    vibrationRunning = false;
    main.removeCallbacks(vibTick);
    if (vibrator != null) {
      try {
        // cancel ends the pulse in progress; nulling the field afterwards makes vibrateOnce do
        // nothing.
        vibrator.cancel();
      } catch (Exception ignored) {
      }
    }
    vibrator = null;
  }

  @Nullable
  private ToneGenerator toneGeneratorSafe() {
    try {
      // Uses the alarm stream at maximum volume; if the constructor throws, the result is null and
      // the start methods return without setting soundRunning.
      return new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    } catch (Exception e) {
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  private void vibrateOnce() {
    if (vibrator == null || !vibrator.hasVibrator()) return;
    try {
      AudioAttributes attrs =
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();
      // API 31+ passes alarm AudioAttributes, API 26-30 a VibrationEffect without attributes, and
      // older versions the deprecated millisecond call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        vibrator.vibrate(VibrationEffect.createOneShot(VIB_PULSE_MS, VibrationEffect.DEFAULT_AMPLITUDE), attrs);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(VIB_PULSE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(VIB_PULSE_MS);
      }
    } catch (Exception ignored) {
    }
  }

  @Nullable
  private Vibrator vibratorSafe() {
    // On API 31+ the VibratorManager's default vibrator is used; if that manager is null, it falls
    // back to VIBRATOR_SERVICE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager vm =
          (VibratorManager) appCtx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      if (vm != null) return vm.getDefaultVibrator();
    }
    Object o = appCtx.getSystemService(Context.VIBRATOR_SERVICE);
    return o instanceof Vibrator ? (Vibrator) o : null;
  }
}
