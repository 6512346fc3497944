// Stand-in for CameraX's ImageAnalysis, under the shrunk names the app uses: a use case that hands
// each camera frame to its analyzer on the analyzer's executor.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class f_2 {
  public interface a_2 {
    void analyze(o_2 image);
  }

  /** Its builder; the backpressure strategy and the output format are the only ones CameraX has here. */
  public static final class c_2 {
    private Size targetResolution;

    public c_2 p(Size size) {
      targetResolution = size;
      return this;
    }

    public c_2 f(int backpressureStrategy) {
      return this;
    }

    public c_2 j(int outputImageFormat) {
      return this;
    }

    public f_2 c() {
      return new f_2(targetResolution);
    }
  }

  private final Size targetResolution;
  private Executor executor;
  private a_2 analyzer;

  private f_2(Size targetResolution) {
    this.targetResolution = targetResolution;
  }

  public Size getTargetResolution() {
    return targetResolution;
  }

  public synchronized void l0(Executor executor, a_2 analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  /** The bound camera's frame goes to the analyzer, on its executor. */
  public void onImage(o_2 image) {
    a_2 target;
    Executor on;
    synchronized (this) {
      target = analyzer;
      on = executor;
    }
    if (target == null) {
      image.close();
      return;
    }
    on.execute(() -> target.analyze(image));
  }
}
