// Stand-in for CameraX's ImageAnalysis: a use case that hands each camera frame to its analyzer on
// the analyzer's executor.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis {
  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  /** Its builder; the backpressure strategy and the output format are the only ones CameraX has here. */
  public static final class Builder {
    private Size targetResolution;

    public Builder setTargetResolution(Size size) {
      targetResolution = size;
      return this;
    }

    public Builder setBackpressureStrategy(int backpressureStrategy) {
      return this;
    }

    public Builder setOutputImageFormat(int outputImageFormat) {
      return this;
    }

    public ImageAnalysis build() {
      return new ImageAnalysis(targetResolution);
    }
  }

  private final Size targetResolution;
  private Executor executor;
  private Analyzer analyzer;

  private ImageAnalysis(Size targetResolution) {
    this.targetResolution = targetResolution;
  }

  public Size getTargetResolution() {
    return targetResolution;
  }

  public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  /** The bound camera's frame goes to the analyzer, on its executor. */
  public void onImage(ImageProxy image) {
    Analyzer target;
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
