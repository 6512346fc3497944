/*
 * Checks the picture-in-picture module on a Robolectric device that reports the PiP feature.
 * setAllowed must push the auto-enter flag and a 16:9 aspect ratio to the system, enterPiP and
 * exitPiP must change the mode and the active query, and MainActivity must emit pipModeChanged
 * events. Before each test the activity client controller is swapped for a proxy that records the
 * last params the activity sends. After each test the previous controller and the static PiP and
 * overlay state are restored, because they outlive a single test.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Rational;

import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PiPModuleTest {
  private IActivityClientController previous;
  /** The PiP params the activity last handed to the system. */
  private PictureInPictureParams params;

  @Before
  public void deviceWithPiP() {
    // Without this feature the module would not report PiP as supported, and the enter calls below
    // could not be checked.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    // The system's end of the activity: it keeps the PiP params the activity hands it.
    Class<IActivityClientController> type = IActivityClientController.class;
    // The deep proxy answers the calls the proxy forwards, so the activity can talk to a system
    // side that does not exist on this JVM.
    IActivityClientController system = ReflectionHelpers.createDeepProxy(type);
    previous = ActivityClient.setActivityClientController(type.cast(Proxy.newProxyInstance(
        type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
          if (method.getName().equals("setPictureInPictureParams")) {
            // The params arrive as the second argument of this call.
            params = (PictureInPictureParams) args[1];
          }
          // Every call, the recorded one included, is forwarded so the activity gets the deep
          // proxy's answer.
          return method.invoke(system, args);
        })));
  }

  @After
  public void reset() {
    ActivityClient.setActivityClientController(previous);
    // The allowed flag is static, so a test that sets it would otherwise leave it set for the next
    // test.
    PiPModule.isPiPAllowed = false;
    // The overlay keeps its views and the activity in static state, so both are dropped here.
    WatcherPipOverlay.hideAndDetachAll();
    WatcherPipOverlay.setMainActivityRef(null);
  }

  @Test
  public void allowedWatcherEntersAndExitsPiP() {
    MainActivity activity = App.launch(new Intent()).get();
    PiPModule pip = App.module("PiPModule");
    assertEquals(true, App.resolve(pip::isPiPSupported));

    pip.setAllowed(true);
    // The params reach the system as soon as PiP is allowed, before any enterPiP call.
    assertTrue(params.isAutoEnterEnabled());
    assertEquals(new Rational(16, 9), params.getAspectRatio());
    pip.enterPiP();
    assertTrue(activity.isInPictureInPictureMode());
    assertEquals(true, App.resolve(pip::isPictureInPictureActive));
    pip.exitPiP();
    // Leaving PiP is checked through the task moving to the back.
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertEquals(false, App.resolve(pip::isPictureInPictureActive));
  }

  @Test
  public void notAllowedNeverEntersAndResumeReappliesTheFlag() {
    ActivityController<MainActivity> main = App.launch(new Intent());
    PiPModule pip = App.module("PiPModule");
    pip.setAllowed(true);
    pip.setAllowed(false);
    // Disabling PiP sends the params again with auto-enter cleared.
    assertFalse(params.isAutoEnterEnabled());
    pip.enterPiP();
    assertFalse(main.get().isInPictureInPictureMode());

    // The static flag is set directly rather than through setAllowed, so only the resume path can
    // send the flag back to the system.
    PiPModule.isPiPAllowed = true;
    main.pause().resume();
    assertTrue(params.isAutoEnterEnabled());
  }

  @Test
  public void mainActivityEmitsPipModeOnResumeAndOnChange() throws Exception {
    MainActivity activity = App.launch(new Intent()).get();
    // Launching already emitted one event, with false, because the activity resumed outside PiP.
    assertEquals(false, ((ReadableMap) App.event("pipModeChanged")).getBoolean("isInPiPMode"));

    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertEquals(true, ((ReadableMap) App.event("pipModeChanged")).getBoolean("isInPiPMode"));
  }
}
