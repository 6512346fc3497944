/*
 * Foreground service that keeps a persistent notification up while a watcher or transmitter
 * session runs. onStartCommand first checks the session flag in the BabyWatcherSession preferences
 * and shuts down if it is off. Otherwise it settles the role from the intent extra or the stored
 * role, posts the notification with a role-specific foreground type, takes a partial wake lock
 * and, for a watcher given a peer id, starts WatcherNoiseMonitor. updateWatchingSubtitle reposts
 * the same notification with a noise line. currentRole, watcherNoiseSubtitle and wakeLock are the
 * state shared between these paths.
 */
package com.velrilio.babywatcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Servicio foreground (vigilante o transmisor): notificación persistente para Android.
 * {@code START_STICKY}: si Android cierra el proceso, intentará recrear el servicio (con intent nulo;
 * el rol se recupera de las preferencias de sesión).
 */
public class BabyWatcherForegroundService extends Service {

  /**
   * There are two channels so the importance can differ: the watcher channel is low and the
   * transmitter channel is default. Each notification picks its channel from currentRole.
   */
  public static final String CHANNEL_ID_WATCHER = "BabyWatcherForegroundChannel";
  public static final String CHANNEL_ID_TRANSMITTER = "BabyWatcherForegroundTransmit";
  public static final String ROLE_WATCHER = "watcher";
  public static final String ROLE_TRANSMITTER = "transmitter";
  public static final String EXTRA_WATCHER_PEER_ID = "watcher_peer_connection_id";

  public static final String ACTION_STOP_WATCHER_NOISE = "BabyWatcher.ACTION_STOP_WATCHER_NOISE";

  public static final String EXTRA_ROLE = "role";

  /**
   * startForeground and notify both use this id, so a subtitle update replaces the foreground
   * notification instead of adding a second one.
   */
  private static final int NOTIFICATION_ID = 1001;

  /**
   * These are the same file and keys that ForegroundServiceModule writes. They decide whether the
   * service runs and which role it resumes when restarted with a null intent.
   */
  private static final String SESSION_PREFS = "BabyWatcherSession";
  private static final String KEY_SESSION_ACTIVE = "session_active";
  private static final String KEY_SESSION_ROLE = "session_role";

  /**
   * Defaults to watcher and is reassigned on every onStartCommand that passes the session check.
   */
  private String currentRole = ROLE_WATCHER;
  private PowerManager.WakeLock wakeLock;
  /**
   * volatile, so a value written by updateWatchingSubtitle is seen by buildNotification on
   * whichever thread later reads it.
   */
  private volatile String watcherNoiseSubtitle;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // This is a started service only, so it offers no binding interface.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // On Android O and later, the channels must exist before startForeground posts a notification
    // on them.
    createNotificationChannels();
  }

  @Override
  public void onDestroy() {
    releaseWakeLock();
    // The noise monitor is stopped together with the service so it does not keep running once the
    // notification is gone.
    WatcherNoiseMonitor.getInstance().stop();
    super.onDestroy();
  }

  private Notification buildNotification() {
    Intent openApp = new Intent(this, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top instead of stacking a
    // new one. The boolean extra is passed on to that activity.
    openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    openApp.putExtra("open_active_session", true);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild update the same PendingIntent. A
    // mutability flag such as FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    final String title;
    final String text;
    if (ROLE_TRANSMITTER.equals(currentRole)) {
      title = getString(R.string.notification_transmitting);
      text = getString(R.string.notification_transmitting_desc);
    } else {
      title = getString(R.string.notification_watching);
      String fallback = getString(R.string.notification_watching_desc);
      // A null or empty subtitle falls back to the plain description. For example, a subtitle "X"
      // yields "X · " followed by the watching description.
      String line = watcherNoiseSubtitle == null || watcherNoiseSubtitle.isEmpty() ? null : watcherNoiseSubtitle;
      text = line != null ? line + " · " + fallback : fallback;
    }

    String channelId =
        ROLE_TRANSMITTER.equals(currentRole) ? CHANNEL_ID_TRANSMITTER : CHANNEL_ID_WATCHER;

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE);

    // Priority mirrors the channel importance, because devices before Android O have no channels
    // and use this value instead.
    if (ROLE_TRANSMITTER.equals(currentRole)) {
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    } else {
      builder.setPriority(NotificationCompat.PRIORITY_LOW);
    }

    // On Android 14 and later, this asks the system to show the foreground notification
    // immediately instead of deferring it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
    }

    return builder.build();
  }

  private void createNotificationChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    NotificationChannel watcherChannel =
        new NotificationChannel(
            CHANNEL_ID_WATCHER,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW);
    watcherChannel.setDescription(getString(R.string.notification_channel_description));
    NotificationChannel transmitChannel =
        new NotificationChannel(
            CHANNEL_ID_TRANSMITTER,
            getString(R.string.notification_channel_transmit_name),
            NotificationManager.IMPORTANCE_DEFAULT);
    transmitChannel.setDescription(getString(R.string.notification_channel_transmit_desc));
    // The transmitter channel keeps default importance but has no sound, so its notification is
    // prominent without playing a tone.
    transmitChannel.setSound(null, null);
    manager.createNotificationChannel(watcherChannel);
    manager.createNotificationChannel(transmitChannel);
  }

  /**
   * Any earlier lock is released before a new one is acquired, so repeated onStartCommand calls
   * hold at most one lock. Because the lock is not reference counted and has no timeout, it stays
   * held until releaseWakeLock runs.
   */
  private void refreshWakeLockPartial() {
    releaseWakeLock();
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (pm == null) {
      return;
    }
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BabyWatcher::ForegroundService");
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
  }

  /**
   * Exceptions from release are swallowed and the field is always cleared, so a second call, or a
   * call on a lock that is not held, only nulls the field.
   */
  private void releaseWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (RuntimeException ignored) {
      // ignore
    }
    wakeLock = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The flag is read before anything else, so a restart with a null intent, or a start arriving
    // after stopService, tears the service down instead of reposting the notification.
    SharedPreferences prefs = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
    boolean sessionFlag = prefs.getBoolean(KEY_SESSION_ACTIVE, false);

    // The stop action halts the monitor even while the session stays active. The rest of the
    // method then refreshes the notification, and the check on stopWatcherNoise below keeps the
    // monitor from restarting.
    if (intent != null && ACTION_STOP_WATCHER_NOISE.equals(intent.getAction())) {
      WatcherNoiseMonitor.getInstance().stop();
    }

    // With no active session, the monitor, the notification and the service are all stopped, and
    // START_NOT_STICKY tells the system not to recreate the service.
    if (!sessionFlag) {
      WatcherNoiseMonitor.getInstance().stop();
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }

    // An explicit role extra wins, and a null value for it becomes watcher. Without the extra, the
    // stored role is used, and any stored value other than transmitter maps to watcher.
    if (intent != null && intent.hasExtra(EXTRA_ROLE)) {
      currentRole = intent.getStringExtra(EXTRA_ROLE);
      if (currentRole == null) {
        currentRole = ROLE_WATCHER;
      }
    } else {
      String stored = prefs.getString(KEY_SESSION_ROLE, ROLE_WATCHER);
      currentRole = ROLE_TRANSMITTER.equals(stored) ? ROLE_TRANSMITTER : ROLE_WATCHER;
    }

    // The transmitter role never keeps the noise monitor running.
    if (ROLE_TRANSMITTER.equals(currentRole)) {
      WatcherNoiseMonitor.getInstance().stop();
    }

    Notification notification = buildNotification();
    // The foreground type follows the role: camera plus microphone for the transmitter, media
    // playback for the watcher. From Android Q the type is passed explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int fgType =
          ROLE_TRANSMITTER.equals(currentRole)
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                  | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
              : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
      startForeground(NOTIFICATION_ID, notification, fgType);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    // The wake lock is refreshed on every start that reaches this point, including restarts and
    // stop actions.
    refreshWakeLockPartial();

    boolean stopWatcherNoise = intent != null && ACTION_STOP_WATCHER_NOISE.equals(intent.getAction());

    if (ROLE_WATCHER.equals(currentRole)
        && intent != null
        && intent.hasExtra(EXTRA_WATCHER_PEER_ID)
        && !stopWatcherNoise) {
      // The default of -1 stands for a missing extra. Only ids of 0 or more start the monitor,
      // which receives this service as both of its first two arguments.
      int peerId = intent.getIntExtra(EXTRA_WATCHER_PEER_ID, -1);
      if (peerId >= 0) {
        WatcherNoiseMonitor.getInstance().start(this, this, peerId);
      }
    }

    // START_STICKY lets the system recreate the service after the process dies. That restart
    // arrives with a null intent, and the role then comes from the stored preferences.
    return START_STICKY;
  }

  /**
   * Synchronized, so concurrent updates build and post one notification at a time. Calling
   * startForeground again with the same id refreshes the foreground notification, and any
   * exception is ignored so the caller never fails.
   */
  public synchronized void updateWatchingSubtitle(@Nullable String subtitle) {
    watcherNoiseSubtitle = subtitle;
    try {
      Notification n = buildNotification();
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) {
        nm.notify(NOTIFICATION_ID, n);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        int fgType =
            ROLE_TRANSMITTER.equals(currentRole)
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        startForeground(NOTIFICATION_ID, n, fgType);
      } else {
        startForeground(NOTIFICATION_ID, n);
      }
    } catch (Exception ignored) {
      // ignore
    }
  }

  /** Quita el aviso de nivel en primera línea y deja solo el estado del vigilante en segundo plano. */
  public synchronized void clearWatchingNoiseSubtitle() {
    updateWatchingSubtitle(null);
  }
}
