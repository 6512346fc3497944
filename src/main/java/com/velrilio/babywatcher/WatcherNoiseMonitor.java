/*
 * Samples the watcher's WebRTC audio stats on a dedicated worker thread and turns each sample into
 * alarm state, telemetry and UI updates. start() first tears down any previous session, then
 * stores the service, context and peer id, starts the worker and posts the first tick. Each tick
 * resolves a healthy peer and snapshots the alarm flags. It then either delivers an unavailable
 * sample at once or requests stats asynchronously and processes them back on the worker. The next
 * tick is scheduled only after delivery, so ticks never overlap. deliver() applies hysteresis,
 * syncs native alarms, emits JS events and updates the service subtitle and the PiP overlay, while
 * stop() clears all of this state under locks.
 */
package com.velrilio.babywatcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.ReactApplication;

import java.lang.ref.WeakReference;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;

/**
 * Native noise / alarm telemetry for the watcher.
 *
 * <p>A worker thread polls the watcher's {@link PeerConnection} stats every {@link #TICK_MS} ms,
 * turns them into a noise sample, drives the native alarms and updates the foreground service
 * subtitle and the PiP overlay.
 *
 * <p>Events emitted by the sampler:
 * <ul>
 *   <li>{@code watcher_noise_level}</li>
 *   <li>{@code watcher_noise_alarm}</li>
 * </ul>
 *
 * <p>Implementation is organized in focused helpers:
 * <ul>
 *   <li>{@link InboundNoiseStatsProcessor} — RTC stats → {@code NoiseSample}</li>
 *   <li>{@link WatcherNoiseSettingsStore} — SharedPreferences I/O</li>
 *   <li>{@link NoiseAlarmNativeController} — native alarm output</li>
 *   <li>{@link WatcherPipOverlay} — PiP content update</li>
 * </ul>
 */
public final class WatcherNoiseMonitor {

  private static final String TAG = "WatcherNoiseMonitor";

  /** Interval between stats polls. */
  private static final int TICK_MS = 250;

  public static final String ACTION_STOP_WATCHER_NOISE = "BabyWatcher.ACTION_STOP_WATCHER_NOISE";

  public static final String EXTRA_WATCHER_PEER_ID = "watcher_peer_connection_id";

  /**
   * Volatile so the double-checked locking in getInstance sees a fully built instance.
   */
  private static volatile WatcherNoiseMonitor INSTANCE;

  private Handler worker;
  private HandlerThread workerThread;
  /**
   * Volatile because the worker thread reads it between ticks while start/stop write it from other
   * threads.
   */
  private volatile boolean running;
  /**
   * Held weakly so this singleton never keeps the foreground service alive.
   */
  private WeakReference<BabyWatcherForegroundService> serviceRef;
  private Context appCtx;
  /**
   * -1 means no session; resolvePeerConnectionForStats then returns null and clears the cache.
   */
  private int peerConnectionId = -1;

  /** Last healthy peer, reused while it stays healthy. */
  private volatile WeakReference<PeerConnection> cachedPeerWeak;

  private final Object lifecycleLock = new Object();
  /**
   * Replaced by a new instance on every stop, so a later session never shares this object.
   */
  private InboundNoiseStatsProcessor processor = new InboundNoiseStatsProcessor();

  /**
   * Immutable value published through lastTelemetrySnapshot; alarming holds the hysteresis result,
   * not the raw threshold comparison.
   */
  public static final class NoiseTelemetrySnapshot {
    public final boolean available;
    public final int decibels;
    public final double level;
    public final boolean alarming;
    public final long timestampMs;

    public NoiseTelemetrySnapshot(boolean available, int decibels, double level, boolean alarming,
        long timestampMs) {
      this.available = available;
      this.decibels = decibels;
      this.level = level;
      this.alarming = alarming;
      this.timestampMs = timestampMs;
    }
  }

  private volatile NoiseTelemetrySnapshot lastTelemetrySnapshot;

  /** Sticky alarm state (hysteresis): released only once the level drops 3 dB below the threshold. */
  private static final String NOISE_ALARM_DBG_TAG = "NoiseAlarmDbg";
  /**
   * With a threshold of 60 dB, an active alarm stays on until a sample drops below 57 dB.
   */
  private static final int ALARM_RELEASE_DB_MARGIN = 3;
  private volatile boolean stickyAlarm;

  private WatcherNoiseMonitor() { }

  /**
   * Double-checked locking: only the first caller pays for the class lock.
   */
  public static WatcherNoiseMonitor getInstance() {
    if (INSTANCE == null) {
      synchronized (WatcherNoiseMonitor.class) {
        if (INSTANCE == null) {
          INSTANCE = new WatcherNoiseMonitor();
        }
      }
    }
    return INSTANCE;
  }

  /**
   * Returns null when the application is not a ReactApplication or the lookup throws, so callers
   * must handle a missing React context.
   */
  static ReactContext tryRaContext(Context servCtx) {
    Context app = servCtx.getApplicationContext();
    try {
      if (app instanceof ReactApplication) {
        return ((ReactApplication) app)
            .getReactNativeHost()
            .getReactInstanceManager()
            .getCurrentReactContext();
      }
    } catch (Exception e) {
      Log.w(TAG, "tryRaContext", e);
    }
    return null;
  }

  /**
   * Null, closed signaling, or ICE CLOSED/FAILED count as unhealthy; every other ICE state,
   * including DISCONNECTED, is treated as usable.
   */
  private static boolean isPeerHealthy(PeerConnection pc) {
    if (pc == null) {
      return false;
    }
    if (pc.signalingState() == PeerConnection.SignalingState.CLOSED) {
      return false;
    }
    PeerConnection.IceConnectionState ice = pc.iceConnectionState();
    return ice != PeerConnection.IceConnectionState.CLOSED
        && ice != PeerConnection.IceConnectionState.FAILED;
  }

  /**
   * Resolves the RTC stats target for each sampler tick, preferring the cached peer while it is
   * healthy.
   */
  private PeerConnection resolvePeerConnectionForStats(ReactContext ra) {
    int id = peerConnectionId;
    if (id < 0) {
      cachedPeerWeak = null;
      return null;
    }
    // The volatile field is read once into a local so a concurrent reset cannot null it between
    // the check and get().
    WeakReference<PeerConnection> wr = cachedPeerWeak;
    if (wr != null) {
      PeerConnection fromWr = wr.get();
      if (fromWr != null && isPeerHealthy(fromWr)) {
        return fromWr;
      }
    }
    // Without a React context there is no lookup by id, so the tick falls back to an unavailable
    // sample.
    PeerConnection pc =
        ra != null ? WebRtcPeerConnectionAccess.getPeerConnection(ra, id) : null;
    if (pc != null && isPeerHealthy(pc)) {
      cachedPeerWeak = new WeakReference<>(pc);
      return pc;
    }
    // Clearing the cache means a dead or unhealthy peer is not tried first on the next tick.
    cachedPeerWeak = null;
    return null;
  }

  private void scheduleTick() {
    if (!running) {
      return;
    }
    Handler h = worker;
    if (h != null) {
      // The delay starts after the previous delivery, so the real period is 250 ms plus the stats
      // round trip.
      h.postDelayed(this::tickKickAfterStats, TICK_MS);
    }
  }

  private void onStats(ReactContext ra, RTCStatsReport report, boolean liveStatsPath, NoiseAlarmNativeController.NoiseAlarmFlags flags) {
    // A null report, such as one from a failed stats call, is processed as a non-sampling tick.
    boolean statsSampling = liveStatsPath && report != null;
    InboundNoiseStatsProcessor.NoiseSample sample = processor.process(report, statsSampling);
    deliver(ra, sample, flags);
  }

  private synchronized void deliver(ReactContext ra, InboundNoiseStatsProcessor.NoiseSample sample, NoiseAlarmNativeController.NoiseAlarmFlags flags) {
    // This is null once stopped, so a report arriving after stop ends here without touching alarms
    // or UI. stop() holds the same lock, so it waits for a delivery under way and releases the
    // alarms after it.
    Context ctx = appCtx;
    if (ctx == null) {
      return;
    }
    // Read on every delivery, so a changed threshold takes effect on the next sample; the store
    // clamps it to 30..90 dB.
    int threshold = WatcherNoiseSettingsStore.readThresholdDb(ctx.getApplicationContext());

    // Plain threshold comparison without hysteresis, computed only for the debug log below.
    boolean rawCore =
        sample.available
            && flags.notifications
            && sample.decibels >= threshold;

    boolean stable = computeStickyAlarm(sample, threshold, flags);

    if (Log.isLoggable(NOISE_ALARM_DBG_TAG, Log.DEBUG)) {
      NoiseAlarmNativeController alarmController =
          NoiseAlarmNativeController.getInstance(ctx);
      Log.d(NOISE_ALARM_DBG_TAG,
          "deliver rawCore=" + rawCore
              + " stable=" + stable
              + " dB=" + sample.decibels
              + " thr=" + threshold
              + " avail=" + sample.available
              + " reactNull=" + (ra == null)
              + " jniSound=" + alarmController.peekSoundRunningForDebug()
              + " jniVib=" + alarmController.peekVibrationRunningForDebug());
    }
    long telTs = System.currentTimeMillis();
    // Published before the alarms and UI are touched, so readers of getLastTelemetrySnapshot may
    // see a state that is a moment ahead of them.
    lastTelemetrySnapshot =
        new NoiseTelemetrySnapshot(sample.available, sample.decibels, sample.level, stable, telTs);

    NoiseAlarmNativeController
        .getInstance(ctx)
        .syncNoiseAlarms(stable, flags);

    WritableMap levelMap = Arguments.createMap();
    levelMap.putBoolean("available", sample.available);
    levelMap.putDouble("level", sample.level);
    levelMap.putInt("decibels", sample.decibels);
    // Uses a second clock read, so it can differ by a few milliseconds from the snapshot's
    // timestamp.
    levelMap.putString("timestamp", String.valueOf(System.currentTimeMillis()));
    WritableMap alarmMap = Arguments.createMap();
    alarmMap.putBoolean("alarming", stable);
    // Both events are dropped when no React context exists; native alarms and the subtitle still
    // update.
    emit(ra, "watcher_noise_level", levelMap);
    emit(ra, "watcher_noise_alarm", alarmMap);

    BabyWatcherForegroundService svc =
        serviceRef != null ? serviceRef.get() : null;
    // Subtitle precedence: alarm text while alarming with notifications on, no subtitle when no
    // sample is available, otherwise the plain dB value.
    if (svc != null) {
      if (stable && flags.notifications) {
        String sub =
            sample.available
                ? svc.getString(R.string.fg_watcher_alarm_with_level, sample.decibels)
                : svc.getString(R.string.fg_watcher_alarm_no_level_sample);
        svc.updateWatchingSubtitle(sub);
      } else if (!sample.available) {
        svc.updateWatchingSubtitle(null);
      } else {
        svc.updateWatchingSubtitle(sample.decibels + " dB");
      }
    }

    WatcherPipOverlay.postTelemetryUpdate(stable, sample.available, sample.decibels);
  }

  /**
   * Example with threshold 60: 62 dB sets and returns true, 58 dB returns the previous state, and
   * 56 dB clears it. An unavailable sample or disabled notifications always reset it to false.
   */
  private boolean computeStickyAlarm(InboundNoiseStatsProcessor.NoiseSample sample, int threshold, NoiseAlarmNativeController.NoiseAlarmFlags flags) {
    if (!sample.available || !flags.notifications) {
      stickyAlarm = false;
      return false;
    }
    int release = threshold - ALARM_RELEASE_DB_MARGIN;
    if (sample.decibels >= threshold) {
      stickyAlarm = true;
      return true;
    }
    if (sample.decibels < release) {
      stickyAlarm = false;
      return false;
    }
    return stickyAlarm;
  }

  private void tickKickAfterStats() {
    if (!running) {
      return;
    }
    Handler w = worker;
    if (w == null) {
      return;
    }
    // Null once stopped, in which case no React context is looked up and deliver returns early.
    final Context serviceCtx = appCtx;
    final ReactContext ra = serviceCtx != null ? tryRaContext(serviceCtx) : null;
    PeerConnection pc = resolvePeerConnectionForStats(ra);
    // True only when resolvePeerConnectionForStats found a peer, since that method returns only
    // healthy peers or null.
    boolean liveStatsPath = isPeerHealthy(pc);
    // Flags are read once per tick and reused when the async stats callback arrives.
    NoiseAlarmNativeController.NoiseAlarmFlags flagsSnap =
        NoiseAlarmNativeController.NoiseAlarmFlags.from(serviceCtx != null ? serviceCtx : appCtx);
    try {
      if (!liveStatsPath || pc == null) {
        // Delivering an unavailable sample lets the hysteresis reset and the UI clear while there
        // is no peer.
        deliver(ra, new InboundNoiseStatsProcessor.NoiseSample(false, 0.0, 0), flagsSnap);
        scheduleTick();
        return;
      }
      pc.getStats(
          report ->
              w.post(
                  () -> {
                    try {
                      onStats(ra, report, liveStatsPath, flagsSnap);
                    } finally {
                      // Scheduling in finally keeps the loop alive even if processing the report
                      // throws.
                      scheduleTick();
                    }
                  }));
    } catch (Throwable t) {
      Log.e(TAG, "getStats failed", t);
      // A throwing getStats is handled like a missing peer so the sampling loop keeps going.
      deliver(ra, new InboundNoiseStatsProcessor.NoiseSample(false, 0.0, 0), flagsSnap);
      scheduleTick();
    }
  }

  private void stopInner() {
    // Captured before appCtx is cleared so the alarm release below still has a context.
    Context cleanupCtx = appCtx;
    synchronized (lifecycleLock) {
      running = false;
      Handler h = worker;
      if (h != null) {
        // Drops pending ticks; together with running = false this keeps any queued stats callback
        // from rescheduling.
        h.removeCallbacksAndMessages(null);
      }
      HandlerThread ht = workerThread;
      if (ht != null) {
        try {
          ht.quitSafely();
        } catch (Exception ignored) {
        }
      }
      worker = null;
      workerThread = null;
      peerConnectionId = -1;
      appCtx = null;
      lastTelemetrySnapshot = null;
      BabyWatcherForegroundService svc =
          serviceRef != null ? serviceRef.get() : null;
      if (svc != null) {
        svc.clearWatchingNoiseSubtitle();
      }
      serviceRef = null;
      cachedPeerWeak = null;
      stickyAlarm = false;
      // Alarm release and the PiP update happen outside lifecycleLock.
      processor = new InboundNoiseStatsProcessor();
    }
    // Release the native alarm resources.
    if (cleanupCtx != null) {
      NoiseAlarmNativeController.getInstance(cleanupCtx).releaseAllAsync();
    }
    WatcherPipOverlay.postWatcherStopped();
    Log.i(TAG, "stopped");
  }

  /** Latest telemetry snapshot, or null when stopped or before the first delivered sample. */
  public NoiseTelemetrySnapshot getLastTelemetrySnapshot() {
    return lastTelemetrySnapshot;
  }

  /**
   * Always stops any previous session first, so calling start again restarts it, and invalid
   * arguments leave the monitor stopped.
   */
  public synchronized void start(
      BabyWatcherForegroundService service, Context context, int peerId) {
    stopInner();
    if (service == null || context == null || peerId < 0) {
      Log.w(TAG, "start: invalid args");
      return;
    }
    NoiseAlarmNativeController.getInstance(context.getApplicationContext());
    serviceRef = new WeakReference<>(service);
    appCtx = context.getApplicationContext();
    peerConnectionId = peerId;
    running = true;
    workerThread = new HandlerThread("WatcherNoiseSampler");
    workerThread.start();
    // Every tick and every stats callback run on this looper's thread.
    worker = new Handler(workerThread.getLooper());
    worker.post(this::tickKickAfterStats);
    Log.i(TAG, "started peerConnectionId=" + peerId);
  }

  public synchronized void stop() {
    stopInner();
  }

  private static void emit(
      ReactContext ra, String eventName, WritableMap map) {
    if (ra == null) {
      return;
    }
    // Runs on React's UI queue thread; emit failures are swallowed so an unloaded JS bridge cannot
    // break sampling.
    ra.runOnUiQueueThread(
        () -> {
          try {
            ra.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, map);
          } catch (Exception ignored) {
          }
        });
  }
}
