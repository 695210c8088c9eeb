// Stand-in for the host face SDK's native frame converter, in Java: NV21 into the encoder's colour
// format (21: semi-planar with U before V; 19: planar, all U then all V; any other: a plain copy).
package com.tencent.cloud.huiyansdkface.record;

public class WeWrapMp4Jni {
    public void NV21ToTarget(byte[] src, byte[] dst, int width, int height, int colorFormat, int frameFormat,
                             byte[] scratch1, byte[] scratch2) {
        int ySize = width * height;
        int pairs = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < pairs; i++) {
            byte v = src[ySize + 2 * i];
            byte u = src[ySize + 2 * i + 1];
            if (colorFormat == 21) {
                dst[ySize + 2 * i] = u;
                dst[ySize + 2 * i + 1] = v;
            } else if (colorFormat == 19) {
                dst[ySize + i] = u;
                dst[ySize + pairs + i] = v;
            } else {
                dst[ySize + 2 * i] = v;
                dst[ySize + 2 * i + 1] = u;
            }
        }
    }
}
