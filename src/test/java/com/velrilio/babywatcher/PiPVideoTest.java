/*
 * Checks the legacy picture-in-picture path, which plays the remote WebRTC video in a separate
 * PiPVideoActivity. Setup launches MainActivity and allows PiP. It then makes peer connection 1
 * receive "remote-stream", which holds two video tracks, and "audio-only", which holds none. One
 * test follows the chosen stream through enterPiPLegacy into PiPVideoActivity and counts the
 * frames its renderer draws, also across a stop and restart. The other test checks that PiP stays
 * in MainActivity when no usable video track is chosen. Teardown restores SDK_INT, the static PiP
 * flags and the track holder.
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.oney.WebRTCModule.WebRTCModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class PiPVideoTest {
  /**
   * Kept so that a test which fakes an older SDK can put the real value back in teardown.
   */
  private static final int SDK = Build.VERSION.SDK_INT;
  private ActivityController<MainActivity> main;
  private PiPModule pip;
  private VideoTrack video;
  private VideoTrack second;

  @Before
  public void remoteStreams() {
    main = App.launch(new Intent());
    pip = App.module("PiPModule");
    pip.setAllowed(true);
    // Connection id 1 is the id looked up on the next line.
    App.react().getNativeModule(WebRTCModule.class).peerConnectionInit(Arguments.createMap(), 1);
    PeerConnection pc = WebRtcPeerConnectionAccess.getPeerConnection(App.react(), 1);
    MediaStream stream = new MediaStream("remote-stream");
    video = new VideoTrack("v");
    stream.videoTracks.add(video);
    // A second track on the same stream lets the frame count show that only the first track
    // reaches the renderer.
    second = new VideoTrack("v2");
    stream.videoTracks.add(second);
    pc.receiveRemoteStream(stream);
    // A stream with no video track, used by the fallback test.
    pc.receiveRemoteStream(new MediaStream("audio-only"));
  }

  @After
  public void clear() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    PiPModule.isPiPAllowed = false;
    PiPModule.standaloneLegacyPiPActivityEnabled = false;
    // The holder is static and would keep the chosen track for the next test.
    PiPVideoTrackHolder.clear();
    main.pause().stop().destroy();
  }

  @Test
  public void theRemoteVideoPlaysInPiPVideoActivityFromItsPreWarmedRenderer() {
    pip.setStreamURL("remote-stream");
    // This frame arrives before PiPVideoActivity exists, so it can only count if the renderer is
    // already attached to the track.
    video.deliverFrame(frame());

    PiPModule.enterPiPLegacy(main.get());
    Intent started = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(PiPVideoActivity.class.getName(), started.getComponent().getClassName());
    ActivityController<PiPVideoActivity> pipVideo =
        Robolectric.buildActivity(PiPVideoActivity.class, started).setup();
    assertTrue(pipVideo.get().isInPictureInPictureMode());
    video.deliverFrame(frame());
    second.deliverFrame(frame());
    // The count is 2: the frame from before the activity opened plus one from the first track,
    // while the second track's frame is not drawn.
    assertEquals(2, shownRenderer(pipVideo).getFramesRendered());

    // The screen turns off and on again while the window shows.
    pipVideo.pause().stop().restart().resume();
    video.deliverFrame(frame());
    // After the restart, the renderer shown has counted only the one frame delivered since the
    // restart.
    assertEquals(1, shownRenderer(pipVideo).getFramesRendered());
    pipVideo.pause().stop().destroy();
  }

  @Test
  public void withoutAVideoTrackLegacyPiPFallsBackToMainActivity() {
    // PiPVideoActivity is only the legacy path of Android 8 to 11.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    // MainActivity can only enter PiP itself as the fallback if the device reports the feature.
    shadowOf(main.get().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    pip.setStandaloneLegacyPiPAndroid(true);
    // The three ways the chosen stream can leave no video track: an unknown stream id, a stream
    // without video, or a cleared URL.
    Runnable[] drops = {() -> pip.setStreamURL("unknown"), () -> pip.setStreamURL("audio-only"),
        pip::clearStreamURL};
    for (Runnable drop : drops) {
      // Each pass first chooses the good stream, so the drop step is what takes the track away.
      pip.setStreamURL("remote-stream");
      drop.run();
      pip.enterPiP();
      // No activity was started, so PiPVideoActivity was not used.
      assertNull(shadowOf(main.get()).getNextStartedActivity());
      assertTrue(main.get().isInPictureInPictureMode());
    }
  }

  private static SurfaceViewRenderer shownRenderer(ActivityController<PiPVideoActivity> pipVideo) {
    ViewGroup window = pipVideo.get().findViewById(android.R.id.content);
    // The first child of the content view is the container, and it must hold exactly one renderer.
    ViewGroup container = (ViewGroup) window.getChildAt(0);
    assertEquals(1, container.getChildCount());
    return (SurfaceViewRenderer) container.getChildAt(0);
  }

  private static VideoFrame frame() {
    // A 2 by 2 I420 frame with rotation 0 and timestamp 0 is enough for the renderer to count.
    return new VideoFrame(JavaI420Buffer.allocate(2, 2), 0, 0);
  }
}
