/*
 * Checks the sound-level overlay that MainActivity shows while it is in picture-in-picture. Each
 * test starts in PiP and watches peer 2 through the foreground service. It feeds an audio level,
 * waits until the sampled decibels settle, and then reads the overlay as a string. The string
 * holds the badge text, whether the badge is outlined, and which of the four alarm views are
 * visible. The overlay must hide when the monitor stops or when PiP is left. Teardown destroys any
 * started service before it drains pending work, resets the static PiP flag and destroys the
 * activity.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PipOverlayTest {
  /**
   * The same peer id goes to watch and to audio, so the samples come from the audio fed for that
   * peer.
   */
  private static final int PEER = 2;
  private ActivityController<MainActivity> main;
  private PiPModule pip;
  private ServiceController<BabyWatcherForegroundService> service;

  @Before
  public void watchInPiP() {
    main = App.launch(new Intent());
    pip = App.module("PiPModule");
    pip.setAllowed(true);
    pip.enterPiP();
  }

  @After
  public void stop() {
    // Only the tests that started a service have one to destroy.
    if (service != null) {
      service.destroy();
    }
    App.idle();
    PiPModule.isPiPAllowed = false;
    main.pause().stop().destroy();
  }

  @Test
  public void inPiPEachSampleShowsOnTheOverlayUntilTheMonitorStops() throws Exception {
    service = App.watch(PEER);
    App.audio(PEER, 0.9);
    // A level of 0.9 settles at 84 dB.
    settle(84);
    // With default settings, 84 dB shows the outline and all four alarm views.
    assertEquals("84 dB outlined, border tint stripe !", overlay());

    App.<ForegroundServiceModule>module("ForegroundServiceModule").stopService();
    service.destroy();
    App.idle();
    assertEquals("hidden", overlay());
  }

  @Test
  public void alarmVisualsNeedTheVisualAlarmSettingAndTheOutlineTheThreshold() throws Exception {
    App.settings("visualAlarmEnabled", false);
    service = App.watch(PEER);
    App.audio(PEER, 0.9);
    settle(84);
    // With the visual alarm off, only the outline is left, so the outline depends on the threshold
    // alone.
    assertEquals("84 dB outlined,", overlay());

    // Under the threshold the latched alarm holds down to 57 dB.
    App.settings("visualAlarmEnabled", true);
    App.audio(PEER, 0.47);
    // A level of 0.47 settles at 58 dB, which is under the threshold, so the outline is gone.
    settle(58);
    assertEquals("58 dB, border tint stripe !", overlay());
  }

  @Test
  public void unavailableSamplesShowADashAndOutsidePiPTheOverlayHides() throws Exception {
    service = App.watch(PEER);
    App.sample();
    App.sample();
    // Two samples with no audio fed show a dash on the badge.
    assertEquals("—,", overlay());

    pip.exitPiP();
    App.sample();
    App.sample();
    // Once PiP is left, the overlay is hidden even though samples keep coming.
    assertEquals("hidden", overlay());
  }

  /** Waits for two samples in a row at these decibels, so the overlay has shown the first. */
  private static void settle(int decibels) throws InterruptedException {
    App.sampleUntil(s -> s.getInt("decibels") == decibels);
    // The sample after the first match must show the same decibels.
    assertEquals(decibels, App.sample().getInt("decibels"));
  }

  /** The badge, ", outlined" when it is, then the alarm views that show. */
  private String overlay() {
    ViewGroup content = main.get().findViewById(android.R.id.content);
    // The overlay host is the last child added to the content view.
    ViewGroup host = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    if (host.getVisibility() != View.VISIBLE) {
      return "hidden";
    }
    // Children 0 to 3 are the alarm views in the order of the names below, and child 4 is the
    // badge.
    TextView badge = (TextView) host.getChildAt(4);
    // A stroke width above zero on the badge background counts as outlined.
    boolean outlined = shadowOf((GradientDrawable) badge.getBackground()).getStrokeWidth() > 0;
    StringBuilder shown = new StringBuilder(badge.getText() + (outlined ? " outlined," : ","));
    String[] names = {"border", "tint", "stripe", "!"};
    for (int i = 0; i < names.length; i++) {
      if (host.getChildAt(i).getVisibility() == View.VISIBLE) {
        shown.append(' ').append(names[i]);
      }
    }
    return shown.toString();
  }
}
