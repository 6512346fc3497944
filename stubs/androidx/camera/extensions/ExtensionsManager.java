// Stand-in for CameraX's ExtensionsManager, under the shrunk names the app uses: asks the selected
// camera whether it supports an extension mode.
package androidx.camera.extensions;

import android.content.Context;

import androidx.camera.lifecycle.e_2;

import c9.a_2;

import t.q_2;

public final class ExtensionsManager {
  private final e_2 cameraProvider;

  private ExtensionsManager(e_2 cameraProvider) {
    this.cameraProvider = cameraProvider;
  }

  public static a_2 b(Context context, e_2 cameraProvider) {
    return new a_2(new ExtensionsManager(cameraProvider));
  }

  public boolean e(q_2 selector, int mode) {
    return cameraProvider.camera(selector).isExtensionSupported(mode);
  }
}
