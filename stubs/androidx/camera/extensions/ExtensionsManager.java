// Stand-in for CameraX's ExtensionsManager: asks the selected camera whether it supports an
// extension mode.
package androidx.camera.extensions;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ExtensionsManager {
  private final ProcessCameraProvider cameraProvider;

  private ExtensionsManager(ProcessCameraProvider cameraProvider) {
    this.cameraProvider = cameraProvider;
  }

  public static ListenableFuture<ExtensionsManager> getInstanceAsync(
      Context context, ProcessCameraProvider cameraProvider) {
    // Ignores the context and is already complete; CameraX's future may complete later.
    return Futures.immediateFuture(new ExtensionsManager(cameraProvider));
  }

  public boolean isExtensionAvailable(CameraSelector selector, int mode) {
    return cameraProvider.camera(selector).isExtensionSupported(mode);
  }
}
