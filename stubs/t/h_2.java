// Stand-in for CameraX's Camera, under the shrunk name the app uses: the camera device itself
// (there is none on this JVM). Frames handed to it, as by its sensor, reach the bound use cases
// while their owner is at least STARTED; which extension modes it supports is its setting.
package t;

import androidx.camera.core.f_2;
import androidx.camera.core.o_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class h_2 {
  private final Set<Integer> extensionModes = new HashSet<>();
  private List<f_2> useCases = Collections.emptyList();
  private LifecycleOwner owner;

  public synchronized void bind(LifecycleOwner owner, f_2... useCases) {
    this.owner = owner;
    this.useCases = Arrays.asList(useCases);
  }

  public synchronized void unbindAll() {
    owner = null;
    useCases = Collections.emptyList();
  }

  public synchronized List<f_2> getUseCases() {
    return useCases;
  }

  /** The sensor's frame: each bound use case gets it, or it is dropped. */
  public void onImage(o_2 image) {
    List<f_2> targets;
    synchronized (this) {
      boolean active = owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
      targets = active ? useCases : Collections.emptyList();
    }
    if (targets.isEmpty()) {
      image.close();
    }
    for (f_2 useCase : targets) {
      useCase.onImage(image);
    }
  }

  public synchronized void setSupportedExtensionModes(Integer... modes) {
    extensionModes.clear();
    extensionModes.addAll(Arrays.asList(modes));
  }

  public synchronized boolean isExtensionSupported(int mode) {
    return extensionModes.contains(mode);
  }
}
