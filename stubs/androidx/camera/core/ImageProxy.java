// Stand-in for CameraX's ImageProxy: a camera frame of YUV planes with its rotation and timestamp.
package androidx.camera.core;

import java.nio.ByteBuffer;

public class ImageProxy {
  public static final class PlaneProxy {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    public PlaneProxy(ByteBuffer buffer, int rowStride, int pixelStride) {
      this.buffer = buffer;
      this.rowStride = rowStride;
      this.pixelStride = pixelStride;
    }

    public ByteBuffer getBuffer() {
      return buffer;
    }

    public int getRowStride() {
      return rowStride;
    }

    public int getPixelStride() {
      return pixelStride;
    }
  }

  private final int width;
  private final int height;
  private final PlaneProxy[] planes;
  private final ImageInfo imageInfo;
  private volatile boolean closed;

  public ImageProxy(
      int width, int height, PlaneProxy[] planes, int rotationDegrees, long timestamp) {
    this.width = width;
    this.height = height;
    this.planes = planes;
    this.imageInfo = new ImageInfo(rotationDegrees, timestamp);
  }

  public PlaneProxy[] getPlanes() {
    return planes;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public ImageInfo getImageInfo() {
    return imageInfo;
  }

  /**
   * This stub only sets the flag that isClosed reads; CameraX's close releases the underlying
   * image.
   */
  public void close() {
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }
}
