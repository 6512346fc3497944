// Stand-in for CameraX's Camera: the camera device itself (there is none on this JVM). Frames
// handed to it, as by its sensor, reach the bound use cases while their owner is at least STARTED;
// which extension modes it supports is its setting.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Camera {
  private final Set<Integer> extensionModes = new HashSet<>();
  private List<ImageAnalysis> useCases = Collections.emptyList();
  private LifecycleOwner owner;

  public synchronized void bind(LifecycleOwner owner, ImageAnalysis... useCases) {
    this.owner = owner;
    this.useCases = Arrays.asList(useCases);
  }

  public synchronized void unbindAll() {
    owner = null;
    useCases = Collections.emptyList();
  }

  public synchronized List<ImageAnalysis> getUseCases() {
    return useCases;
  }

  /** The sensor's frame: each bound use case gets it, or it is dropped. */
  public void onImage(ImageProxy image) {
    List<ImageAnalysis> targets;
    synchronized (this) {
      boolean active = owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
      targets = active ? useCases : Collections.emptyList();
    }
    if (targets.isEmpty()) {
      image.close();
    }
    for (ImageAnalysis useCase : targets) {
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
