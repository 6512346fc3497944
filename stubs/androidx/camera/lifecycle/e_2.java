// Stand-in for CameraX's ProcessCameraProvider, under the shrunk names the app uses: the process's
// two cameras, and which use cases are bound to them.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.f_2;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import t.h_2;
import t.q_2;

public final class e_2 {
  private static final e_2 INSTANCE = new e_2();

  private final h_2 frontCamera = new h_2();
  private final h_2 backCamera = new h_2();

  private e_2() {}

  public static ListenableFuture<e_2> h(Context context) {
    return Futures.immediateFuture(INSTANCE);
  }

  public h_2 camera(q_2 selector) {
    return selector == q_2.b ? frontCamera : backCamera;
  }

  /** Binds the use cases to the selected camera for the owner's lifecycle. */
  public h_2 f(LifecycleOwner owner, q_2 selector, f_2... useCases) {
    h_2 camera = camera(selector);
    camera.bind(owner, useCases);
    return camera;
  }

  /** Unbinds every use case. */
  public void p() {
    frontCamera.unbindAll();
    backCamera.unbindAll();
  }
}
