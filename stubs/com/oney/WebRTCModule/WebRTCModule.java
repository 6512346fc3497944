// Stand-in for react-native-webrtc's WebRTCModule (WebRTC is native and can't run on this JVM).
// JavaScript opens and closes peer connections by id and captures the camera with getUserMedia,
// through the app's capture controller. The field and the method that the app reaches by
// reflection keep their names.
package com.oney.WebRTCModule;

import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velrilio.babywatcher.camera.CameraXCaptureBridge;
import com.velrilio.babywatcher.camera.CameraXCaptureController;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.CameraEnumerator;
import org.webrtc.CapturerObserver;
import org.webrtc.MediaStream;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

public class WebRTCModule extends ReactContextBaseJavaModule {
  private final SparseArray<PeerConnectionObserver> mPeerConnectionObservers = new SparseArray<>();
  private final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();
  private final Map<String, AbstractVideoCaptureController> captureControllers =
      new ConcurrentHashMap<>();
  private final CameraEnumerator cameraEnumerator = new CameraEnumerator() {};

  public WebRTCModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "WebRTCModule";
  }

  /**
   * Unlike react-native-webrtc, which builds the peer connection from configuration, this stub
   * ignores configuration and makes an unconnected peer under the id.
   */
  @ReactMethod
  public void peerConnectionInit(ReadableMap configuration, int id) {
    mPeerConnectionObservers.put(id, new PeerConnectionObserver());
  }

  @ReactMethod
  public void peerConnectionClose(int id) {
    PeerConnectionObserver observer = mPeerConnectionObservers.get(id);
    if (observer != null) {
      observer.getPeerConnection().close();
    }
  }

  /** Local streams first, then each peer connection's remote streams. */
  private MediaStream getStreamForReactTag(String streamReactTag) {
    MediaStream stream = localStreams.get(streamReactTag);
    for (int i = 0; stream == null && i < mPeerConnectionObservers.size(); i++) {
      stream = mPeerConnectionObservers.valueAt(i).remoteStreams.get(streamReactTag);
    }
    return stream;
  }

  /** Captures the camera under constraints.video and resolves the new stream's and track's ids. */
  @ReactMethod
  public void getUserMedia(ReadableMap constraints, Promise promise) {
    // react-native-webrtc uses its own camera capture controllers here; this stub takes the
    // controller from the app's CameraX bridge instead.
    AbstractVideoCaptureController controller =
        CameraXCaptureBridge.create(
            getReactApplicationContext(), cameraEnumerator, constraints.getMap("video"));
    controller.initializeVideoCapturer();
    VideoCapturer capturer = controller.getVideoCapturer();
    if (capturer == null) {
      promise.reject("E_NO_CAMERA", new IllegalStateException("No camera capturer"));
      return;
    }
    VideoTrack track = new VideoTrack(UUID.randomUUID().toString());
    // WebRTC's capturers expect a SurfaceTextureHelper here; this stub passes null.
    capturer.initialize(null, getReactApplicationContext(), new CapturerObserver() {
      @Override
      public void onCapturerStarted(boolean success) {}

      @Override
      public void onCapturerStopped() {
        WritableMap params = Arguments.createMap();
        params.putString("trackId", track.id());
        getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("mediaStreamTrackEnded", params);
      }

      @Override
      public void onFrameCaptured(VideoFrame frame) {
        track.deliverFrame(frame);
      }
    });
    controller.startCapture();
    MediaStream stream = new MediaStream(UUID.randomUUID().toString());
    stream.videoTracks.add(track);
    localStreams.put(stream.getId(), stream);
    captureControllers.put(track.id(), controller);
    WritableMap result = Arguments.createMap();
    result.putString("streamId", stream.getId());
    result.putString("trackId", track.id());
    promise.resolve(result);
  }

  @ReactMethod
  public void mediaStreamTrackSwitchCamera(String trackId) {
    AbstractVideoCaptureController controller = captureControllers.get(trackId);
    // Only the app's CameraX controller can switch cameras here; any other controller is left as
    // it is.
    if (controller instanceof CameraXCaptureController) {
      ((CameraXCaptureController) controller).switchCamera();
    }
  }

  @ReactMethod
  public void mediaStreamTrackApplyConstraints(String trackId, ReadableMap constraints) {
    AbstractVideoCaptureController controller = captureControllers.get(trackId);
    if (controller != null) {
      controller.changeCaptureFormat(
          constraints.getInt("width"), constraints.getInt("height"), constraints.getInt("frameRate"));
    }
  }

  @ReactMethod
  public void mediaStreamTrackRelease(String trackId) {
    AbstractVideoCaptureController controller = captureControllers.remove(trackId);
    if (controller != null) {
      controller.stopCapture();
      controller.dispose();
    }
  }
}
