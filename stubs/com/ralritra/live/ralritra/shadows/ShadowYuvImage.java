// Stand-in for the device's JPEG encoder of android.graphics.YuvImage, which Robolectric lacks:
// it converts the whole NV21 frame (ML Kit's rectangle) to RGB and writes that as a JPEG.
package com.ralritra.live.ralritra.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage yuvImage;

    /**
     * Ignores the rectangle and encodes the whole frame, unlike Android, which compresses only
     * that region.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = yuvImage.getYuvData();
        int width = yuvImage.getWidth();
        int height = yuvImage.getHeight();
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Assumes NV21 layout, ignoring strides and the image's format.
                int chroma = width * (height + y / 2) + (x & ~1);
                float luma = data[y * width + x] & 0xff;
                float v = (data[chroma] & 0xff) - 128;
                float u = (data[chroma + 1] & 0xff) - 128;
                colors[y * width + x] = 0xff000000
                        | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8
                        | clamp(luma + 1.772f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
