/*
 * Runs MainActivity under Robolectric and talks to it as its Dart side would, with no Dart
 * running. startMainActivity sets up the ML Kit init provider, then builds the activity. DartSide
 * looks up the handlers the activity registered, by channel name on the engine's messenger, and
 * calls them directly. start() opens the event stream, invokes each named method, prints its reply
 * with the keep-screen-on and secure flags, and cancels the stream at the end.
 */
package com.ralritra.live.ralritra

import android.os.Looper.getMainLooper
import android.view.WindowManager.LayoutParams.*
import com.google.mlkit.common.internal.MlKitInitProvider
import io.flutter.plugin.common.*
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The start (README): sends the methods in -Dcalls to MainActivity as Dart would. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val activity = startMainActivity()
        val dart = DartSide(activity)
        dart.listen()
        // With no -Dcalls only getDeviceData runs; "a,b" gives two calls, and spaces around the
        // commas stay part of the names.
        for (method in System.getProperty("calls", "getDeviceData").split(",")) {
            val reply = dart.invoke(method, if (method == "saveInput") saveInputArguments() else null)
            val flags = activity.window.attributes.flags
            println("$method -> $reply; FLAG_KEEP_SCREEN_ON ${flags and FLAG_KEEP_SCREEN_ON != 0}, FLAG_SECURE ${flags and FLAG_SECURE != 0}")
            // Runs what the call posted to the main thread before the next call is made and its
            // flags are printed.
            shadowOf(getMainLooper()).idle()
        }
        dart.cancel()
        Thread.sleep(500) // for the advertising-ID fetch's log
    }

    private fun saveInputArguments(): Map<String, Any> {
        // Each of -Dwidth, -Dheight and -Drotation must be set to an integer, such as
        // -Drotation=90, or this throws.
        val metadata = listOf("width", "height", "rotation").associateWith { System.getProperty(it).toInt() }
        val input = mapOf("type" to "bytes", "bytes" to File(System.getProperty("frame")).readBytes(),
            "metadata" to metadata + ("image_format" to 17)) // 17 is NV21
        return mapOf("path" to System.getProperty("path"), "input" to input)
    }
}

/**
 * Lazy, so only the first read, in the first startMainActivity, sets the provider up.
 */
private val providers by lazy { Robolectric.setupContentProvider(MlKitInitProvider::class.java) }

/** Android's part: the manifest's providers, once a process as on a phone, then the activity. */
fun startMainActivity(): MainActivity {
    providers
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The Dart side of MainActivity's channels. */
class DartSide(activity: MainActivity) {
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val streamHandler get() =
        messenger["com.ralritra.flutter.event.channel"] as EventChannel.StreamHandler
    val sink = object : EventChannel.EventSink {}

    fun invoke(method: String, arguments: Any? = null): Any? {
        // Read as soon as onMethodCall returns, so a reply given later is lost and "no reply"
        // comes back.
        var reply: Any? = "no reply"
        val handler = messenger["com.ralritra.flutter.channel"] as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        return reply
    }

    fun listen() = streamHandler.onListen(null, sink)

    fun cancel() = streamHandler.onCancel(null)
}
