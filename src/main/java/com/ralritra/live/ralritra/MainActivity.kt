/*
 * Exposes native Android features to the Flutter side: window flags that block screenshots or keep
 * the screen on, a map of device and locale details, and saving an ML Kit camera frame as a JPEG
 * file. configureFlutterEngine registers an event channel and a method channel on the engine's
 * messenger. Each method call is routed by name to a private helper that replies through the given
 * Result. The event channel only records the sink of the current Dart listener in
 * _finishEventSink.
 */
package com.ralritra.live.ralritra

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.WindowManager
import android.webkit.WebSettings
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import com.google_mlkit_commons.InputImageConverter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URLEncoder

class MainActivity : FlutterActivity() {
    private val CHANNEL = "com.ralritra.flutter.channel"
    private val EVENTCHANNEL = "com.ralritra.flutter.event.channel"
    /**
     * Set in onListen and reset to null in onCancel, so it is non-null only while a Dart listener
     * is subscribed.
     */
    private var _finishEventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            EVENTCHANNEL
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                _finishEventSink = eventSink
            }

            override fun onCancel(arguments: Any?) {
                _finishEventSink = null
            }
        })


        // Window-flag calls reply with null after changing the flag, and unknown names get
        // notImplemented, which Flutter reports to Dart as MissingPluginException.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "keepScreenON" -> { keepScreenON(); result.success(null) }
                "clearKeepScreenON" -> { clearKeepScreenON(); result.success(null) }
                "saveInput" -> saveInput(call.arguments, result)
                "phoneScreenshotOFF" -> { phoneScreenshotOFF(); result.success(null) }
                "phoneScreenshotON" -> { phoneScreenshotON(); result.success(null) }
                "getDeviceData" -> this.getDeviceInfo(result)
                else -> result.notImplemented()
            }
        }
    }


    /**
     * Fills a string-keyed map and replies with it in a single success call; values may be null,
     * such as device_id before an advertising ID is cached or app_version when the package lookup
     * fails.
     */
    private fun getDeviceInfo(result: MethodChannel.Result) {
        val dataMap = HashMap<String, Any?>()
        // On first use this can be null while PhoneData fetches the ID in the background; later
        // calls return the stored value.
        dataMap["device_id"] = PhoneData.getDeviceId(context)
        dataMap["system_language"] = PhoneData.systemLanguage
        dataMap["system_version"] = "Android_" + Build.VERSION.RELEASE
        dataMap["android_sdk_int_value"] = Build.VERSION.SDK_INT
        // URL-encoded so spaces and symbols stay transport-friendly, e.g. brand "Acme" and model
        // "X 1" give "Acme_X+1".
        dataMap["phone_name"] = URLEncoder.encode(Build.BRAND + "_" + Build.MODEL, "UTF-8")
        dataMap["time_zone"] = PhoneData.currentTimeZone
        dataMap["time_zone_identifier"] = PhoneData.currentTimeZoneIdentifier
        dataMap["system_region"] = PhoneData.systemRegion
        dataMap["page_name"] = context.packageName
        dataMap["app_version"] = getVersionName()
        dataMap["web_view_user_agent"] = getWebViewUA()
        result.success(dataMap)
    }

    /**
     * Looks up this app's own package; the catch only prints the trace, so a NameNotFoundException
     * yields null.
     */
    private fun getVersionName(): String? {
        var packInfo: PackageInfo? = null
        try {
            packInfo = this.context.packageManager.getPackageInfo(this.context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return packInfo?.versionName
    }

    private fun getWebViewUA(): String? {
        return WebSettings.getDefaultUserAgent(this.applicationContext)
    }

    /**
     * FLAG_SECURE keeps the window contents out of screenshots and screen recordings until
     * phoneScreenshotON clears it.
     */
    private fun phoneScreenshotOFF() {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun phoneScreenshotON() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * The screen stays on only while this window is visible; clearKeepScreenON removes the flag.
     */
    private fun keepScreenON() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun clearKeepScreenON() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Expects a map with "path" for the target file and "input" for the image map sent by the Dart
     * ML Kit plugin. It replies false when input is not a map, when there is no byte buffer, or
     * when writing fails, and true once the JPEG is written.
     */
    private fun saveInput(arguments: Any, result: MethodChannel.Result) {
        val dataMap: Map<String, Any>? = arguments as Map<String, Any>?
        val path = dataMap?.get("path").toString()
        val input = dataMap?.get("input")

        // A null input is not rejected here; it reaches the converter as a null map.
        if (null != input && input !is Map<*, *>) {
            result.success(false)
            return
        }

        val inputImage: InputImage = InputImageConverter.getInputImageFromData(
            input as? Map<String, Any>, context, result
        )


        // Only images backed by a byte buffer can go through the NV21 conversion below.
        if (inputImage.byteBuffer == null) {
            result.success(false)
            return
        }


        // Treats the buffer as NV21 data of the given size and applies rotationDegrees to the
        // resulting bitmap.
        val bitmap: Bitmap = ImageConvertUtils.getInstance().nv21ToBitmap(
            inputImage.byteBuffer!!,
            inputImage.width,
            inputImage.height,
            inputImage.rotationDegrees
        )
        val file = File(path)
        var stream: OutputStream? = null

        try {
            stream = FileOutputStream(file)
            // JPEG quality 90 of 100. FileOutputStream truncates any existing file at the path, so
            // the old file is replaced.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            result.success(true)
        } catch (e: Exception) {
            Log.w("saveInput failed", e)
            result.success(false)
        } finally {
            // Closing in finally releases the file on both success and failure; a close error is
            // only printed, after the result has already been sent.
            try {
                stream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
