// Stand-in for WebRTC's JavaI420Buffer: an I420 frame in three direct byte buffers.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer {
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideUV;

  /**
   * Width is ignored here, while WebRTC's buffer keeps it and reports it through getWidth.
   */
  private JavaI420Buffer(int width, int height, int strideY, int strideUV) {
    this.strideY = strideY;
    this.strideUV = strideUV;
    int chromaHeight = (height + 1) / 2;
    dataY = ByteBuffer.allocateDirect(strideY * height);
    dataU = ByteBuffer.allocateDirect(strideUV * chromaHeight);
    dataV = ByteBuffer.allocateDirect(strideUV * chromaHeight);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height, width, (width + 1) / 2);
  }

  public ByteBuffer getDataY() {
    return dataY.slice();
  }

  public ByteBuffer getDataU() {
    return dataU.slice();
  }

  public ByteBuffer getDataV() {
    return dataV.slice();
  }

  public int getStrideY() {
    return strideY;
  }

  public int getStrideU() {
    return strideUV;
  }

  public int getStrideV() {
    return strideUV;
  }
}
