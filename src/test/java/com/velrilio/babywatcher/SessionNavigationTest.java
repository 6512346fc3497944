/*
 * Checks how a request to open the active session reaches JavaScript. A MainActivity intent with
 * EXTRA_OPEN_ACTIVE_SESSION set to true must emit BabyWatcherOpenSession and leave a pending flag.
 * consumePendingOpenSession returns that flag as true once and false afterwards. The watcher's
 * foreground notification must carry such an intent to MainActivity. Intents without the extra
 * must emit nothing and leave nothing pending.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class SessionNavigationTest {
  /**
   * Resolves the module's promise and returns its value.
   */
  private static Object consume() {
    ForegroundServiceModule fg = App.module("ForegroundServiceModule");
    return App.resolve(fg::consumePendingOpenSession);
  }

  @Test
  public void launchWithOpenActiveSessionEmitsAndIsConsumedOnce() throws Exception {
    App.launch(new Intent().putExtra(MainActivity.EXTRA_OPEN_ACTIVE_SESSION, true));

    App.event("BabyWatcherOpenSession");
    assertEquals(true, consume());
    // The first read clears the flag, so a second read gives false.
    assertEquals(false, consume());
  }

  @Test
  public void watcherNotificationTapOpensTheSessionInMainActivity() throws Exception {
    ActivityController<MainActivity> main = App.launch(new Intent());
    ForegroundServiceModule fg = App.module("ForegroundServiceModule");
    fg.startService("watcher");
    // The notification is the last one the started service put in the foreground.
    Notification notification = shadowOf(App.startedService().get()).getLastForegroundNotification();
    ShadowPendingIntent shadowTap = shadowOf(notification.contentIntent);
    Intent open = shadowTap.getSavedIntent();

    assertTrue(shadowTap.isActivity());
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // Clear-top with single-top hands the intent to the running MainActivity through onNewIntent
    // instead of creating a new instance.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
    main.newIntent(open);
    App.event("BabyWatcherOpenSession");
    assertEquals(true, consume());
    // The activity adopts the new intent as its own.
    assertSame(open, main.get().getIntent());
  }

  @Test
  public void intentsWithoutTheFlagSetNothingPending() {
    App.launch(new Intent().putExtra(MainActivity.EXTRA_OPEN_ACTIVE_SESSION, false))
        .newIntent(new Intent().putExtra("other", true));
    // Pending work runs first, so an emission queued by either intent would show up in the events.
    App.idle();

    assertFalse(App.react().getJSEvents().stream()
        .anyMatch(e -> e.first.equals("BabyWatcherOpenSession")));
    assertEquals(false, consume());
  }
}
