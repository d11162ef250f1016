// Stand-in for the Android class of the google_mlkit_commons Flutter plugin, which no registry
// serves: it turns the image map that the plugin's Dart side sends into ML Kit's InputImage.
package com.google_mlkit_commons;

import android.content.Context;
import android.net.Uri;
import com.google.mlkit.vision.common.InputImage;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.util.Map;

public class InputImageConverter {
    /** Reports result.error and returns null for data that it can't use. */
    public static InputImage getInputImageFromData(
            Map<String, Object> imageData, Context context, MethodChannel.Result result) {
        try {
            Object type = imageData.get("type");
            if ("file".equals(type)) {
                return InputImage.fromFilePath(context, Uri.fromFile(new File((String) imageData.get("path"))));
            }
            if ("bytes".equals(type)) {
                Map<?, ?> metadata = (Map<?, ?>) imageData.get("metadata");
                return InputImage.fromByteArray((byte[]) imageData.get("bytes"),
                        ((Number) metadata.get("width")).intValue(),
                        ((Number) metadata.get("height")).intValue(),
                        ((Number) metadata.get("rotation")).intValue(),
                        ((Number) metadata.get("image_format")).intValue());
            }
            throw new IllegalArgumentException("image type " + type);
        } catch (Exception e) {
            result.error("InputImageConverterError", e.toString(), null);
            return null;
        }
    }
}
