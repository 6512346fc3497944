// Stand-in for CameraX's ImageInfo: a camera frame's rotation and timestamp.
package androidx.camera.core;

public final class ImageInfo {
  private final int rotationDegrees;
  private final long timestamp;

  ImageInfo(int rotationDegrees, long timestamp) {
    this.rotationDegrees = rotationDegrees;
    this.timestamp = timestamp;
  }

  public int getRotationDegrees() {
    return rotationDegrees;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
