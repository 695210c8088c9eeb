// Stand-in shadow for Robolectric, whose YuvImage.compressToJpeg writes nothing: it converts the
// NV21 frame to ARGB in Java and compresses that with Bitmap.compress, as a device's JPEG encoder would.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Android rejects a rectangle outside the image or a quality outside 0 to 100 and honours
        // YUY2 and strides; this stub checks neither and reads every frame as packed NV21.
        byte[] data = image.getYuvData();
        int width = image.getWidth();
        int ySize = width * image.getHeight();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        int pos = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int lum = data[y * width + x] & 0xff;
                int chroma = ySize + (y >> 1) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                colors[pos++] = 0xff000000 | clamp(lum + 1.402 * v) << 16
                        | clamp(lum - 0.344 * u - 0.714 * v) << 8 | clamp(lum + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
