/*
 * Supplies the device, locale and time-zone values used in the device-info map. The advertising ID
 * is read from private SharedPreferences. When no ID is stored, getDeviceId returns null at once
 * and starts a background fetch from Play services that stores a usable ID, so a later call can
 * return it. Language, region and time-zone values are computed anew on every property read from
 * the default locale list and TimeZone.
 */
package com.ralritra.live.ralritra

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PhoneData {
    private const val sp = "device.sp"
    private const val LOCAL_GAID = "local_device_id"

    /**
     * The launched coroutine is not awaited. The Play services query runs on Dispatchers.IO
     * because getAdvertisingIdInfo must not be called on the main thread. Every failure is logged
     * and swallowed, which leaves nothing stored.
     */
    private fun buildGaid(context: Context) {
        MainScope().launch {
            withContext(Dispatchers.IO) {
                try {
                    val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    val ids = adInfo.id
                    if (ids == null) {
                        return@withContext
                    } else if (ids.length > 0 && !ids.contains("0000-0000")) {
                        val _sp = context.getSharedPreferences(sp, Context.MODE_PRIVATE)
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // update at once, so getGAID sees the value immediately.
                        _sp.edit().putString(LOCAL_GAID, ids).apply()

                    }
                } catch (e: IOException) {
                    Log.d("getGAID", "IOException")

                } catch (e: GooglePlayServicesNotAvailableException) {
                    Log.d("getGAID", "GooglePlayServicesNotAvailableException")

                } catch (e: Exception) {
                    Log.d("getGAID", "Exception:$e")

                }
            }
        }
    }


    /**
     * Returns only the cached value; each call made before a fetch finishes starts another fetch.
     */
    fun getDeviceId(context: Context): String? {
        val ids = getGAID(context)
        if(ids==null || ids.length<=0) {
            buildGaid(context)
        }
        return ids
    }

    private fun getGAID(context: Context): String? {
        val _sp = context.getSharedPreferences(sp, Context.MODE_PRIVATE)
        return _sp.getString(LOCAL_GAID, null)
    }

    /**
     * Chinese keeps its full tag and maps Traditional or Hong Kong forms to zh-TW and Simplified
     * forms to zh-CN. For example, "zh-Hant-HK" becomes "zh-TW" and "zh-Hans-CN" becomes "zh-CN",
     * while "zh-CN" and bare "zh" stay unchanged. Other languages keep only the part before the
     * first hyphen. Java's legacy "in" code for Indonesian becomes "id".
     */
    val systemLanguage: String
        get() {
            var lang = systemLocale.run { if (language == "zh") toLanguageTag() else language }
            if (lang == "zh-HK" || lang.startsWith("zh-Hant")) {
                lang = "zh-TW"
            } else if (lang.startsWith("zh-Hans")) {
                lang = "zh-CN"
            } else if (!lang.startsWith("zh-")) {
                if (lang.contains("-")) {
                    lang = lang.split("-")[0]
                }
            }
            return if (lang.lowercase(Locale.ROOT) == "in") "id" else lang
        }

    /**
     * The region of the primary locale, which is an empty string when the locale has no country.
     */
    val systemRegion: String
        get() = systemLocale.country

    /**
     * 获取当前系统的首选语言(Locale)
     *
     * @return 首选Locale
     */
    private val systemLocale: Locale
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later this is the first entry of the user's preferred-language list.
            LocaleList.getDefault()[0]
        } else {
            Locale.getDefault()
        }

    /**
     * 当前手机时区
     */
    @JvmStatic
    val currentTimeZone: String
        get() {
            // rawOffset ignores daylight saving, so New York in summer still gives GMT-05:00.
            val tz = TimeZone.getDefault()
            return createGmtOffsetString(tz.rawOffset)
        }

    @JvmStatic
    val currentTimeZoneIdentifier: String
        get() = TimeZone.getDefault().id

    /**
     * Converts whole minutes to a signed hours:minutes form, e.g. -12600000 ms becomes -210
     * minutes, which gives "GMT-03:30", and 19800000 ms becomes 330 minutes, which gives
     * "GMT+05:30".
     */
    private fun createGmtOffsetString(offsetMillis: Int): String {
        var offsetMinutes = offsetMillis / 60000
        val sign: Char
        if (offsetMinutes < 0) {
            sign = '-'
            offsetMinutes = -offsetMinutes
        } else {
            sign = '+'
        }
        val builder = StringBuilder(9)
        builder.append("GMT").append(sign)
        appendNumber(builder, offsetMinutes / 60)
        builder.append(':')
        appendNumber(builder, offsetMinutes % 60)
        return builder.toString()
    }

    /**
     * Left-pads to two digits, so 5 becomes "05"; for three or more digits the loop runs zero
     * times and nothing is padded.
     */
    private fun appendNumber(builder: StringBuilder, value: Int) {
        val string = value.toString()
        for (i in 0 until 2 - string.length) {
            builder.append('0')
        }
        builder.append(string)
    }
}
