/*
 * Builds a WebRTC VideoFrame from an ImageProxy image by copying three source planes into a newly
 * allocated I420 buffer. toVideoFrame returns null unless getPlanes() yields at least three
 * entries and both dimensions are positive. It then calls copyPlane for Y at full size and for U
 * and V at half size. Rotation and timestamp come from getImageInfo(), and a non-positive
 * timestamp is replaced by System.nanoTime().
 */
package com.velrilio.babywatcher.camera;

import androidx.camera.core.ImageProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

final class YuvFrameConverter {

    private YuvFrameConverter() {}

    static VideoFrame toVideoFrame(ImageProxy image) {
        if (image.getPlanes().length < 3) {
            return null;
        }
        final int w = image.getWidth();
        final int h = image.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }

        final JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        copyPlane(image.getPlanes()[0].getBuffer(), image.getPlanes()[0].getRowStride(),
                image.getPlanes()[0].getPixelStride(),
                buffer.getDataY(), buffer.getStrideY(), w, h);
        // Integer halving drops an odd trailing column or row, so a width of 641 copies 320 chroma
        // columns.
        copyPlane(image.getPlanes()[1].getBuffer(), image.getPlanes()[1].getRowStride(),
                image.getPlanes()[1].getPixelStride(),
                buffer.getDataU(), buffer.getStrideU(), w / 2, h / 2);
        copyPlane(image.getPlanes()[2].getBuffer(), image.getPlanes()[2].getRowStride(),
                image.getPlanes()[2].getPixelStride(),
                buffer.getDataV(), buffer.getStrideV(), w / 2, h / 2);

        final int rotation = image.getImageInfo().getRotationDegrees();
        long ts = image.getImageInfo().getTimestamp();
        if (ts <= 0) {
            ts = System.nanoTime();
        }
        return new VideoFrame(buffer, rotation, ts);
    }

    private static void copyPlane(
            ByteBuffer src,
            int srcRowStride,
            int srcPixelStride,
            ByteBuffer dst,
            int dstRowStride,
            int chromaOrLumaWidth,
            int chromaOrLumaHeight) {
        // Tightly packed source with matching row stride: copy the plane in one bulk put.
        if (srcPixelStride == 1 && srcRowStride == dstRowStride) {
            ((Buffer) src).position(0);
            // The byte count is capped by what the source holds: stride 640 and height 480 ask for
            // 307200 bytes, but a source with 307000 remaining copies only 307000.
            final int need = Math.min(srcRowStride * chromaOrLumaHeight, src.remaining());
            final int room = dstRowStride * chromaOrLumaHeight;
            final int copy = Math.min(need, room);
            ((Buffer) dst).position(0);
            // The duplicate shares content but has its own limit, so the caller's buffer keeps its
            // limit.
            final ByteBuffer tmp = src.duplicate();
            ((Buffer) tmp).limit(tmp.position() + copy);
            dst.put(tmp);
            return;
        }
        for (int row = 0; row < chromaOrLumaHeight; row++) {
            final int sOff = row * srcRowStride;
            for (int col = 0; col < chromaOrLumaWidth; col++) {
                // With pixel stride 2 and row stride 640, row 1 and column 3 read source index
                // 646.
                final int si = sOff + col * srcPixelStride;
                // An out-of-range index ends the whole plane copy, leaving the remaining
                // destination bytes unwritten.
                if (si < 0 || si >= src.capacity()) {
                    return;
                }
                final int di = row * dstRowStride + col;
                if (di < 0 || di >= dst.capacity()) {
                    return;
                }
                dst.put(di, src.get(si));
            }
        }
    }
}
