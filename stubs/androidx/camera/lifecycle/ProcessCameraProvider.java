// Stand-in for CameraX's ProcessCameraProvider: the process's two cameras, and which use cases are
// bound to them.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

  private final Camera frontCamera = new Camera();
  private final Camera backCamera = new Camera();

  private ProcessCameraProvider() {}

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(INSTANCE);
  }

  public Camera camera(CameraSelector selector) {
    return selector == CameraSelector.DEFAULT_FRONT_CAMERA ? frontCamera : backCamera;
  }

  /** Binds the use cases to the selected camera for the owner's lifecycle. */
  public Camera bindToLifecycle(
      LifecycleOwner owner, CameraSelector selector, ImageAnalysis... useCases) {
    Camera camera = camera(selector);
    camera.bind(owner, useCases);
    return camera;
  }

  /** Unbinds every use case. */
  public void unbindAll() {
    frontCamera.unbindAll();
    backCamera.unbindAll();
  }
}
