/*
 * Checks `ForegroundServiceModule` together with `BabyWatcherForegroundService`. The module only
 * asks Android to start the service with a role, and `App.startedService` builds the service from
 * that recorded intent. Every foreground check covers the channel, the title and text strings, the
 * service type, the created channel and a held wake lock. Other tests cover role normalisation
 * into the session preferences, stop and a late start command, the sticky restart, the
 * keep-screen-on flag, and syncing of the noise settings.
 */
package com.velrilio.babywatcher;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static com.velrilio.babywatcher.BabyWatcherForegroundService.CHANNEL_ID_TRANSMITTER;
import static com.velrilio.babywatcher.BabyWatcherForegroundService.CHANNEL_ID_WATCHER;
import static com.velrilio.babywatcher.BabyWatcherForegroundService.EXTRA_ROLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private ForegroundServiceModule launch() {
    App.launch(new Intent());
    return App.module("ForegroundServiceModule");
  }

  /**
   * Transmitter means the transmitter channel and strings with type camera | microphone; watcher
   * means the watcher channel and strings with media-playback type.
   */
  private void assertForeground(Service service, boolean transmitter) {
    String channel = transmitter ? CHANNEL_ID_TRANSMITTER : CHANNEL_ID_WATCHER;
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals(channel, n.getChannelId());
    assertEquals(app.getString(transmitter ? R.string.notification_transmitting
        : R.string.notification_watching), n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(app.getString(transmitter ? R.string.notification_transmitting_desc
        : R.string.notification_watching_desc), n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(transmitter ? FOREGROUND_SERVICE_TYPE_CAMERA | FOREGROUND_SERVICE_TYPE_MICROPHONE
        : FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  /**
   * The session preferences file, named by the module's own constant.
   */
  private SharedPreferences session() {
    return app.getSharedPreferences(ForegroundServiceModule.SESSION_PREFS, Context.MODE_PRIVATE);
  }

  @Test
  public void startServiceBringsEachRoleToTheForeground() {
    ForegroundServiceModule fg = launch();
    fg.startService("watcher");
    // Each `startedService` consumes the next recorded start intent, so the two calls pick up the
    // watcher start and then the transmitter start in order.
    assertForeground(App.startedService().get(), false);
    fg.startService("transmitter");
    assertForeground(App.startedService().get(), true);
  }

  @Test
  public void anyOtherRoleIsNormalisedToWatcher() {
    ForegroundServiceModule fg = launch();
    // "Transmitter" also becomes watcher, so the match is case-sensitive; null and unknown roles
    // fall back the same way.
    for (String role : new String[] {"viewer", "Transmitter", null}) {
      fg.startService(role);
      ServiceController<BabyWatcherForegroundService> service = App.startedService();
      assertEquals("watcher", service.getIntent().getStringExtra(EXTRA_ROLE));
      // The normalised role is written to the session preferences as well as into the intent
      // extra.
      assertEquals("watcher", session().getString(ForegroundServiceModule.KEY_SESSION_ROLE, null));
      assertForeground(service.get(), false);
    }
  }

  @Test
  public void stopServiceEndsItAndALateStartCommandTearsDown() {
    ForegroundServiceModule fg = launch();
    fg.startService("watcher");
    ServiceController<BabyWatcherForegroundService> running = App.startedService();

    fg.stopService();
    // Robolectric records the stop request, and it must name the service class.
    Intent stopped = shadowOf(app).getNextStoppedService();
    assertEquals(BabyWatcherForegroundService.class.getName(), stopped.getComponent().getClassName());
    // After destroy, the wake lock must be released and the session marked inactive; the default
    // of true makes a missing key fail.
    running.destroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(session().getBoolean(ForegroundServiceModule.KEY_SESSION_ACTIVE, true));

    // A fresh instance handed the old watcher intent after the session ended must answer
    // `START_NOT_STICKY`, stop itself and leave the foreground.
    BabyWatcherForegroundService again =
        Robolectric.buildService(BabyWatcherForegroundService.class).create().get();
    assertEquals(Service.START_NOT_STICKY, again.onStartCommand(running.getIntent(), 0, 2));
    assertTrue(shadowOf(again).isStoppedBySelf());
    assertTrue(shadowOf(again).isForegroundStopped());
  }

  @Test
  public void stickyRestartKeepsTheStoredRole() {
    launch().startService("transmitter");
    // Only the instance is destroyed; the transmitter role stays in the session preferences.
    App.startedService().destroy();

    // Android recreates the sticky service after its process died and passes no intent.
    BabyWatcherForegroundService restarted =
        Robolectric.buildService(BabyWatcherForegroundService.class).create().get();
    // With no intent, the role must come from the stored session, so it comes back as a
    // transmitter.
    assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
    assertForeground(restarted, true);
  }

  @Test
  public void setKeepScreenOnSetsAndClearsTheWindowFlag() {
    ForegroundServiceModule fg = launch();
    fg.setKeepScreenOn(true);
    // The flag changes on the main looper, so it is idled before the window is read.
    App.idle();
    int flags = App.react().getCurrentActivity().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    fg.setKeepScreenOn(false);
    App.idle();
    flags = App.react().getCurrentActivity().getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void syncWatcherNoiseSettingsStoresTheSettings() {
    JavaOnlyMap opts = new JavaOnlyMap();
    opts.putBoolean("notifications", false);
    opts.putDouble("noiseThresholdDb", 61.6);
    opts.putBoolean("soundEnabled", false);
    opts.putBoolean("vibrationEnabled", false);
    opts.putBoolean("visualAlarmEnabled", false);
    launch().syncWatcherNoiseSettings(opts);

    // 61.6 is stored as 62, rounded to the nearest whole decibel.
    assertEquals(62, WatcherNoiseSettingsStore.readThresholdDb(app));
    assertFalse(WatcherNoiseSettingsStore.readNotifications(app));
    assertFalse(WatcherNoiseSettingsStore.readSoundEnabled(app));
    assertFalse(WatcherNoiseSettingsStore.readVibrationEnabled(app));
    assertFalse(WatcherNoiseSettingsStore.readVisualAlarmEnabled(app));
  }

  @Test
  public void syncIgnoresKeysOfTheWrongTypeAndClampsTheThreshold() {
    ForegroundServiceModule fg = launch();
    JavaOnlyMap wrong = new JavaOnlyMap();
    // Each value has the wrong type: strings for a boolean and a number, a double, null and an int
    // for booleans. None of them may be written.
    wrong.putString("notifications", "false");
    wrong.putString("noiseThresholdDb", "40");
    wrong.putDouble("soundEnabled", 0);
    wrong.putNull("vibrationEnabled");
    wrong.putInt("visualAlarmEnabled", 0);
    fg.syncWatcherNoiseSettings(wrong);
    SharedPreferences prefs = WatcherNoiseSettingsStore.prefs(app);
    assertTrue(prefs.getAll().isEmpty());

    // Pairs of sent and stored values: 120 becomes 90 and 10 becomes 30, while the bounds 30 and
    // 90 are kept, so the threshold is clamped to 30..90.
    double[][] cases = {{120, 90}, {10, 30}, {30, 30}, {90, 90}};
    for (double[] c : cases) {
      JavaOnlyMap opts = new JavaOnlyMap();
      opts.putDouble("noiseThresholdDb", c[0]);
      fg.syncWatcherNoiseSettings(opts);
      // The -1 default makes a value that was not written fail.
      assertEquals((int) c[1], prefs.getInt("noiseThresholdDb", -1));
    }
  }
}
