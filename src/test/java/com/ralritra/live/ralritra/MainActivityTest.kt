/*
 * Checks MainActivity's channel methods through DartSide: device data, window flags, unknown
 * names, the event sink, saveInput, time-zone and language formatting, and advertising-ID caching.
 * ShadowAdvertisingIdClient answers the advertising-ID lookup with a value the test sets. Listing
 * that class's package under instrumentedPackages lets Robolectric shadow it.
 */
package com.ralritra.live.ralritra

import android.content.Context
import android.graphics.*
import android.os.Build
import android.os.Looper.getMainLooper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.File
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingIdClient::class], instrumentedPackages = ["com.google.android.gms.ads.identifier"])
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test starts its own activity.
     */
    private val activity = startMainActivity()
    private val dart = DartSide(activity)

    @Test
    fun getDeviceDataReportsTheDevice() {
        ShadowBuild.setBrand("Google")
        ShadowBuild.setModel("Pixel 7")
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        Locale.setDefault(Locale("pt", "BR"))
        // With nothing cached, device_id is null; brand and model join as Google_Pixel+7, the
        // space becoming a plus; Kolkata's 5 h 30 min offset gives GMT+05:30; pt-BR splits into pt
        // and BR.
        val expected = mapOf(
            "device_id" to null,
            "system_language" to "pt",
            "system_version" to "Android_" + Build.VERSION.RELEASE,
            "android_sdk_int_value" to Build.VERSION.SDK_INT,
            "phone_name" to "Google_Pixel+7",
            "time_zone" to "GMT+05:30",
            "time_zone_identifier" to "Asia/Kolkata",
            "system_region" to "BR",
            "page_name" to "com.ralritra.live.ralritra",
            "app_version" to "1.0.0",
            "web_view_user_agent" to WebSettings.getDefaultUserAgent(activity),
        )
        assertEquals(expected, dart.invoke("getDeviceData"))

        // getDeviceData then sends this cached local_device_id; apply puts it in memory at once.
        activity.getSharedPreferences("device.sp", 0).edit().putString("local_device_id", "cached").apply()
        assertEquals("cached", (dart.invoke("getDeviceData") as Map<*, *>)["device_id"])
    }

    @Test
    fun windowCallsSetAndClearTheirFlags() {
        val flags = { activity.window.attributes.flags }
        // A null reply means the method called success(null), as opposed to "no reply" or "not
        // implemented".
        assertNull(dart.invoke("keepScreenON"))
        assertEquals(FLAG_KEEP_SCREEN_ON, flags() and FLAG_KEEP_SCREEN_ON)
        dart.invoke("clearKeepScreenON")
        assertEquals(0, flags() and FLAG_KEEP_SCREEN_ON)
        assertNull(dart.invoke("phoneScreenshotOFF"))
        assertEquals(FLAG_SECURE, flags() and FLAG_SECURE)
        dart.invoke("phoneScreenshotON")
        assertEquals(0, flags() and FLAG_SECURE)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("not implemented", dart.invoke("vibrate"))
    }

    @Test
    fun eventChannelKeepsTheSinkWhileListened() {
        val sink = MainActivity::class.java.getDeclaredField("_finishEventSink").apply { isAccessible = true }
        dart.listen()
        assertSame(dart.sink, sink.get(activity))
        dart.cancel()
        assertNull(sink.get(activity))
    }

    @Test
    fun saveInputWritesTheRotatedFrameAsJpeg() {
        // A 32x16 NV21 frame: left half red (Y 76, V 255, U 85), right half blue (Y 29, V 107, U 255).
        val frame = ByteArray(32 * 16 * 3 / 2) { i ->
            val left = (if (i < 512) i else i - 512) % 32 < 16
            val yvu = if (left) intArrayOf(76, 255, 85) else intArrayOf(29, 107, 255)
            // The first 512 bytes (32 × 16) are the Y plane and the other 256 the interleaved VU
            // plane, where even indices are V and odd ones U; for example, i = 513 sits at row
            // offset 1, so it is left and gets U 85.
            yvu[if (i < 512) 0 else 1 + i % 2].toByte()
        }
        val path = File(activity.cacheDir, "frame.jpg").path
        // Rotation 90 turns the 32×16 frame into the 16×32 image asserted below.
        val metadata = mapOf("width" to 32, "height" to 16, "rotation" to 90, "image_format" to 17)
        val input = mapOf("type" to "bytes", "bytes" to frame, "metadata" to metadata)

        assertEquals(true, dart.invoke("saveInput", mapOf("path" to path, "input" to input)))

        val jpeg = File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(listOf(16, 32), listOf(jpeg.width, jpeg.height))
        // The test expects the red left half on top and the blue right half below; the loose
        // bounds allow for JPEG's loss.
        val top = jpeg.getPixel(8, 8)
        val bottom = jpeg.getPixel(8, 24)
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60)
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60)
    }

    @Test
    fun saveInputRepliesFalseForNonMapAndFileInputs() {
        val path = File(activity.cacheDir, "out.jpg").path
        assertEquals(false, dart.invoke("saveInput", mapOf("path" to path, "input" to "frame")))

        // A real JPEG, so the false reply for a file input is not due to an unreadable file.
        File(path).outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val input = mapOf("type" to "file", "path" to path)
        assertEquals(false, dart.invoke("saveInput", mapOf("path" to path, "input" to input)))
    }

    @Test
    fun negativeHalfHourZoneKeepsSignAndMinutes() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"))
        // St. John's is 3 h 30 min behind GMT; both the minus sign and the 30 minutes must
        // survive.
        assertEquals("GMT-03:30", PhoneData.currentTimeZone)
    }

    @Test
    fun systemLanguageMapsLegacyAndScriptCodes() {
        // Each tag is set as the default and its expected value checked: in-ID gives id, and the
        // Hant and Hans tags give zh-TW and zh-CN.
        for ((tag, sent) in mapOf("in-ID" to "id", "zh-Hant-TW" to "zh-TW", "zh-Hans-CN" to "zh-CN")) {
            Locale.setDefault(Locale.forLanguageTag(tag))
            assertEquals(sent, PhoneData.systemLanguage)
        }
    }

    @Test
    fun onlyARealAdvertisingIdIsCached() {
        ShadowAdvertisingIdClient.id = "00000000-0000-0000-0000-000000000000"
        // The first ID must not be cached: after its fetch, getDeviceId still gives null.
        assertNull(fetchDeviceId())
        ShadowAdvertisingIdClient.id = "38400000-8cf0-11bd-b23e-10b96e40000d"
        // Null again, as this call returns before its fetch ends; that fetch caches the ID, which
        // the next call returns.
        assertNull(fetchDeviceId())
        assertEquals(ShadowAdvertisingIdClient.id, PhoneData.getDeviceId(activity))
    }

    /** Asks for the ID, then waits for the fetch that this starts. */
    private fun fetchDeviceId(): String? {
        val id = PhoneData.getDeviceId(activity)
        // Runs what getDeviceId posted, then waits while the looper stays idle, up to 1000 rounds
        // of 5 ms, for the fetch's thread to post, and runs that too; a fetch slower than about 5
        // s is not awaited.
        val looper = shadowOf(getMainLooper())
        looper.idle()
        repeat(1000) { if (looper.isIdle) Thread.sleep(5) }
        looper.idle()
        return id
    }
}

/** Play services' advertising-ID lookup, absent here, answering [id]. */
@Implements(AdvertisingIdClient::class)
object ShadowAdvertisingIdClient {
    /**
     * Volatile because the test thread sets it while the fetch may read it on another thread.
     */
    @Volatile
    var id: String? = null

    @JvmStatic
    @Implementation
    fun getAdvertisingIdInfo(context: Context) = AdvertisingIdClient.Info(id, false)
}
