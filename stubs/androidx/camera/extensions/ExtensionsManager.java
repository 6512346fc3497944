// Stand-in for CameraX's ExtensionsManager, under the shrunk names the app uses: asks the selected
// camera whether it supports an extension mode.
package androidx.camera.extensions;

import android.content.Context;

import androidx.camera.lifecycle.e_2;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import t.q_2;

public final class ExtensionsManager {
  private final e_2 cameraProvider;

  private ExtensionsManager(e_2 cameraProvider) {
    this.cameraProvider = cameraProvider;
  }

  public static ListenableFuture<ExtensionsManager> b(Context context, e_2 cameraProvider) {
    return Futures.immediateFuture(new ExtensionsManager(cameraProvider));
  }

  public boolean e(q_2 selector, int mode) {
    return cameraProvider.camera(selector).isExtensionSupported(mode);
  }
}
