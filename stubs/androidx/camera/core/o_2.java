// Stand-in for CameraX's ImageProxy, under the shrunk names the app uses: a camera frame of YUV
// planes (a_2: buffer d(), row stride a(), pixel stride b()) with its rotation and timestamp.
package androidx.camera.core;

import java.nio.ByteBuffer;

public class o_2 {
  public static final class a_2 {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    public a_2(ByteBuffer buffer, int rowStride, int pixelStride) {
      this.buffer = buffer;
      this.rowStride = rowStride;
      this.pixelStride = pixelStride;
    }

    public ByteBuffer d() {
      return buffer;
    }

    public int a() {
      return rowStride;
    }

    public int b() {
      return pixelStride;
    }
  }

  /** The frame's information: rotation d() and timestamp a(). */
  public static final class b_2 {
    private final int rotationDegrees;
    private final long timestamp;

    b_2(int rotationDegrees, long timestamp) {
      this.rotationDegrees = rotationDegrees;
      this.timestamp = timestamp;
    }

    public int d() {
      return rotationDegrees;
    }

    public long a() {
      return timestamp;
    }
  }

  private final int width;
  private final int height;
  private final a_2[] planes;
  private final b_2 imageInfo;
  private volatile boolean closed;

  public o_2(int width, int height, a_2[] planes, int rotationDegrees, long timestamp) {
    this.width = width;
    this.height = height;
    this.planes = planes;
    this.imageInfo = new b_2(rotationDegrees, timestamp);
  }

  public a_2[] m() {
    return planes;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public b_2 S() {
    return imageInfo;
  }

  public void close() {
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }
}
