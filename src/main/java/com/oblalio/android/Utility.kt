/*
 * Groups helpers in a companion object: device setup that fills Configure, a UDID cached through
 * PreferenceUtils, turning link strings into Intents, Play and YouTube id parsing, date
 * reformatting, keyboard control, picking a localized string and creating notification channels.
 * initialConfiguration is the setup entry point. It records screen metrics, build and package
 * details, stores the UDID from getUDID, then measures the GL texture limit into
 * Configure.glMaxSize by one of two paths chosen by API level. getUrlIntentAction picks an intent
 * by URL prefix, uses getGooglePlayAppId and getYoutubeVideoId for web links, and uses
 * isIntentCanHandle to fall back to a plain view intent. The helpers keep no state of their own;
 * shared values live in Configure and in preferences.
 */
package com.oblalio.android

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.opengl.EGL14
import android.opengl.GLES10
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

/**
 * Holds no instance state; every helper lives in the companion object and is called as
 * Utility.name.
 */
class Utility {

    companion object {
        /**
         * Id of the general channel created in updateNotificationChannel; notifications on Android
         * O and later must name an existing channel id such as this one.
         */
        const val NOTIFICATION_CHANNEL_ID = "general_notification_channel_id"

        // ============= Log =============
        fun Log(msg: String) { Log(Configure.APP_NAME, msg) }

        /**
         * Uses Configure.APP_NAME as the tag, so calls made before initialConfiguration assigns it
         * carry whatever value Configure held before.
         */
        fun Error(msg: String) { Error(Configure.APP_NAME, msg) }

        /**
         * matches() tests the whole string against the platform email pattern, so leading or
         * trailing spaces give false, as does an empty string.
         */
        fun isValideEmailAddress(email: String): Boolean =
            Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /**
         * Fills Configure from display metrics, Build, app resources and the package manager, then
         * stores the UDID. SYSTEM_PACKAGE_NAME is assigned before the package lookup that reads
         * it. An exception stops the remaining assignments, so later fields keep their earlier
         * values; the failure is logged and the GL step below still runs.
         */
        fun initialConfiguration(context: Context?) {
            if (context != null) {
                try {
                    val metrics = DisplayMetrics()
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.defaultDisplay.getMetrics(metrics)
                    Configure.SCREEN_DPI = metrics.densityDpi
                    Configure.SCREEN_WIDTH = metrics.widthPixels
                    Configure.SCREEN_HEIGHT = metrics.heightPixels
                    Configure.SCREEN_DENSITY = metrics.density
                    Configure.SYSTEM_API_LEVEL = Build.VERSION.SDK_INT
                    Configure.SYSTEM_SDK_VERSION = Build.VERSION.RELEASE
                    Configure.SYSTEM_DEVICE_NAME = getDeviceName()
                    Configure.APP_NAME = context.resources.getString(R.string.app_name)
                    Configure.SYSTEM_PACKAGE_NAME = context.packageName
                    Configure.APP_VERSION = context.packageManager.getPackageInfo(Configure.SYSTEM_PACKAGE_NAME, 0).versionName
                    // getUDID already saves a freshly read ANDROID_ID, so this write stores the
                    // same value again whether it came from preferences or was just read.
                    PreferenceUtils.setUDID(context, getUDID(context))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The tag comes from Configure.APP_NAME, which still holds its earlier value
                    // if the failure happened before it is assigned.
                    Error("Utility initial Configuration fail!\n" + e.message)
                }
            }
            // Runs even when context is null or the configuration above threw, so the texture
            // limit is always attempted.
            // Throwable: a device without EGL fails with a linkage error, which must not stop the start either.
            try {
                initGLMaxSize()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Picks how to read GL_MAX_TEXTURE_SIZE by API level; both paths store the result minus
         * 100 in Configure.glMaxSize, so a reported 4096 becomes 3996.
         */
        internal fun initGLMaxSize() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getGLESTextureLimitEqualAboveLollipop()
            } else {
                getGLESTextureLimitBelowLollipop()
            }
        }

        /**
         * Reads the limit from whatever GL context is current on the calling thread; no context is
         * created here.
         */
        internal fun getGLESTextureLimitBelowLollipop() {
            val dim = IntArray(1)
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, dim, 0)
            Configure.glMaxSize = dim[0] - 100
        }

        /**
         * Builds a short-lived EGL setup only to query the limit: a config with an RGB colour
         * buffer at level 0 that supports pbuffers, a 64x64 pbuffer surface and a GLES 1 context.
         * Making that context current is what lets glGetIntegerv answer.
         */
        internal fun getGLESTextureLimitEqualAboveLollipop() {
            val egl = EGLContext.getEGL() as EGL10
            val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            egl.eglInitialize(display, version)

            val totalConfigurations = IntArray(1)
            val configurationsSpec = intArrayOf(EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER, EGL10.EGL_LEVEL, 0, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE)
            val configurations = arrayOfNulls<EGLConfig>(1)
            // Asks for at most one matching config; configurations[0] is used for both the surface
            // and the context, so the two are built from the same config.
            egl.eglChooseConfig(display, configurationsSpec, configurations, 1, totalConfigurations)

            val configuration = configurations[0]
            val surfaceAttributes = intArrayOf(EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 64, EGL10.EGL_NONE)
            val surface = egl.eglCreatePbufferSurface(display, configuration, surfaceAttributes)

            val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE)
            val context = egl.eglCreateContext(display, configuration, EGL10.EGL_NO_CONTEXT, contextAttributes)

            egl.eglMakeCurrent(display, surface, surface, context)
            val maxTextureSize = IntArray(1)
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)

            // The context is unbound before the surface and context are destroyed, and the display
            // is terminated last.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
            egl.eglDestroySurface(display, surface)
            egl.eglDestroyContext(display, context)
            egl.eglTerminate(display)

            Configure.glMaxSize = maxTextureSize[0] - 100
        }

        /**
         * The prefix check is case-sensitive. Example: manufacturer Acme with model Acme X1 gives
         * Acme X1, while model X1 gives Acme_X1.
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.startsWith(manufacturer))
                model
            else
                manufacturer + "_" + model
        }

        /**
         * Prefers the id saved in preferences; only when that is empty does it read
         * Settings.Secure.ANDROID_ID and save it. If saving fails, the read id is returned without
         * logging. If reading fails, whatever uuid held is returned, which is the empty string
         * when the preference read itself threw.
         */
        fun getUDID(context: Context): String {
            var uuid: String = ""
            try {
                uuid = PreferenceUtils.getUDID(context)
                if (uuid.isNullOrEmpty()) {
                    uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    try {
                        PreferenceUtils.setUDID(context, uuid)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return uuid
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return uuid
            }
            try {
                Log("GetUDID", "UDID: " + uuid)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return uuid
        }

        /**
         * Returns null when no branch matches or when a Play or YouTube link yields no id. Every
         * intent it returns carries FLAG_ACTIVITY_NEW_TASK, so it can be started from a
         * non-activity context.
         */
        fun getUrlIntentAction(context: Context, url: String): Intent? {
            var resultIntent: Intent? = null
            // Prefixes are tested in this order and the first match wins; every check is
            // case-sensitive except video:, which is compared in lower case.
            when {
                url.startsWith("market:") -> {
                    resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                url.startsWith("sms:") -> {
                    // Splits on colons and drops trailing empty pieces: sms:12345:hello gives
                    // address 12345 and body hello, sms:12345 or sms:12345: gives only the
                    // address, and plain sms: adds no extras.
                    val parsedData = (url.split("\\:".toRegex()).dropLastWhile { it.isEmpty() }).toTypedArray()
                    resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    when {
                        parsedData.size > 2 -> {
                            resultIntent.putExtra("address", parsedData[1])
                            resultIntent.putExtra("sms_body", parsedData[2])
                        }
                        parsedData.size > 1 -> resultIntent.putExtra("address", parsedData[1])
                    }
                    resultIntent.type = "vnd.android-dir/mms-sms"
                }
                url.startsWith("tel:") -> {
                    resultIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                url.startsWith("mailto:") -> {
                    resultIntent = Intent(Intent.ACTION_SENDTO)
                    resultIntent.type = "text/html"
                    // The recipient is everything after the first colon, passed in EXTRA_EMAIL as
                    // a one-element array.
                    val toEmail = url.substring(url.indexOf(":") + 1)
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    resultIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(toEmail))
                }
                url.toLowerCase().startsWith("video:") -> {
                    val targetUrl = url.substring(url.indexOf(":") + 1)
                    resultIntent = Intent(Intent.ACTION_VIEW)
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    resultIntent.setDataAndType(Uri.parse(targetUrl), "video/*")
                }
                url.startsWith("https://play.google.com") || url.startsWith("http://play.google.com") -> {
                    val appId = getGooglePlayAppId(url)
                    if (appId != null) {
                        // Web store links are rewritten to the market: scheme; if no activity
                        // handles that, the fallback below returns a view of the original web
                        // link.
                        resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId))
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                url.startsWith("fb:") -> {
                    resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                url.startsWith("vnd.youtube:") -> {
                    resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                url.contains("youtube.com") -> {
                    val videoId = getYoutubeVideoId(url)
                    if (videoId != null) {
                        // The id travels both in the vnd.youtube: URI and as the VIDEO_ID extra.
                        resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                        resultIntent.putExtra("VIDEO_ID", videoId)
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
            }

            // Only a built intent with no matching activity is replaced, by a plain ACTION_VIEW of
            // the original url; the replacement is not checked again, and a null result stays
            // null.
            if (resultIntent != null && !isIntentCanHandle(context, resultIntent)) {
                resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return resultIntent
        }

        /**
         * True when at least one activity resolves the intent; any exception from the package
         * manager yields false.
         */
        fun isIntentCanHandle(context: Context, intent: Intent): Boolean {
            try {
                val packageManager = context.packageManager
                val activities =
                    packageManager.queryIntentActivities(intent, 0)
                return activities.size > 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        fun getYoutubeVideoId(youtubeUrl: String?): String? {
            var videoId: String? = null
            // Only non-blank strings starting with lower-case http are parsed; anything else
            // returns null.
            if (youtubeUrl != null && youtubeUrl.trim { it <= ' ' }.length > 0 && youtubeUrl.startsWith("http")) {
                val expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*"
                val input = youtubeUrl
                val pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE)
                val matcher = pattern.matcher(input)
                if (matcher.matches()) {
                    // The last group is the text after a marker and an optional ?, v and =, up to
                    // the next #, & or ?. For a watch URL ending in watch?v=abcdefghijk the marker
                    // is watch?, v= is consumed and the group is abcdefghijk. Only an 11-character
                    // group is accepted, so any other length returns null.
                    val groupIndex1 = matcher.group(matcher.groupCount())
                    if (groupIndex1 != null && groupIndex1.length == 11)
                        videoId = groupIndex1
                }
            }
            return videoId
        }

        fun getGooglePlayAppId(googlePlayUrl: String?): String? {
            var appId: String? = null
            if (googlePlayUrl != null && googlePlayUrl.trim { it <= ' ' }.length > 0 && googlePlayUrl.startsWith("http")) {
                val expression = "^.*((play.google.com\\/)|(details\\?))\\??id?=?([^#\\&\\?]*).*"
                val input = googlePlayUrl
                val pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE)
                val matcher = pattern.matcher(input)
                if (matcher.matches()) {
                    // The greedy leading .* makes the last play.google.com/ or details? marker the
                    // one used, followed by an optional ?, i, d and =. For a path ending in
                    // details?id=com.example.app the group is com.example.app. There is no length
                    // check, so an empty group is returned as an empty string, not null.
                    appId = matcher.group(matcher.groupCount())
                }
            }
            return appId
        }

        /**
         * Tries the app's launch intent, then the market: page, then the web store page, each only
         * if the previous startActivity threw. The last attempt is not wrapped, so its exception
         * reaches the caller.
         */
        fun launchAppOrDownloadAppWithId(appId: String, context: Context) {
            try {
                context.startActivity(context.packageManager.getLaunchIntentForPackage(appId))
            } catch (e: Exception) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)))
                } catch (e: Exception) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)))
                }
            }
        }

        /**
         * Parses with the default locale and formats with the given one. A ParseException yields
         * null, while an invalid pattern string throws to the caller.
         */
        fun convertDateFormat1To2(targetDate: String, dateFormatFrom: String, dateFormatTo: String, locale: Locale): String? {
            var returnDate: String? = null
            val formatter = SimpleDateFormat(dateFormatFrom)
            val date: Date
            try {
                date = formatter.parse(targetDate)
                returnDate = convertDateToString(date, dateFormatTo, locale)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return returnDate
        }

        fun convertDateToString(targetDate: Date, dateFormat: String, locale: Locale): String {
            return SimpleDateFormat(dateFormat, locale).format(targetDate)
        }

        /**
         * A successful getPackageInfo means the package is installed. Only NameNotFoundException
         * becomes false; other exceptions propagate.
         */
        fun isPackageExisted(c: Context, targetPackage: String): Boolean {
            val pm: PackageManager = c.packageManager
            try {
                pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }
            return true
        }

        /**
         * Counts crossings of the tap's ray over every edge, including the closing one. With fewer
         * than two vertices no edge is tested and the result is false.
         */
        private fun isPointInPolygon(tap: Location, vertices: ArrayList<Location>): Boolean {
            var intersectCount = 0
            for (j in 0 until vertices.size - 1) {
                if (rayCastIntersect(tap, vertices[j], vertices[j + 1])) {
                    intersectCount++
                }
            }
            // closing edge from the last vertex back to the first
            if (vertices.size > 1 && rayCastIntersect(tap, vertices[vertices.size - 1], vertices[0])) {
                intersectCount++
            }
            return (intersectCount % 2) == 1 // odd = inside, even = outside
        }

        // Casts a horizontal ray from the tap towards decreasing longitude and reports whether
        // it crosses the edge from vertA to vertB. A tap lying right of both vertices always
        // counts as an intersect.
        private fun rayCastIntersect(tap: Location, vertA: Location, vertB: Location): Boolean {
            val aY = vertA.latitude
            val bY = vertB.latitude
            val aX = vertA.longitude
            val bX = vertB.longitude
            val pY = tap.latitude
            val pX = tap.longitude

            // if both vertices are above or below line of ray, or both lie right of the tap, no intersect
            if (aY > pY && bY > pY || aY < pY && bY < pY || aX > pX && bX > pX) {
                return false
            }

            // if tap lies on right of both vertices, the ray crosses the edge
            if (pX > aX && pX > bX) {
                return true
            }

            val m = (aY - bY) / (aX - bX) // Rise over run
            val bee = -aX * m + aY // y = mx + b
            val x = (pY - bee) / m // x where the edge meets the ray's latitude

            // Example: A at lat 0 lon 0, B at lat 2 lon 2, tap at lat 1 lon 1.5. The edge slope m
            // is 1, bee is 0 and x is 1, so 1.5 > 1 gives true. A tap exactly on the edge, at lon
            // 1, gives false.
            return pX > x
        }

        fun hideSoftKeyboard(activity: Activity) {
            try {
                val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                // With no focused view, currentFocus!! throws and the empty catch ends the call
                // silently, leaving the keyboard as it is.
                inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            } catch (e: Exception) {
            }
        }

        fun showSoftKeyboard(activity: Activity, view: View) {
            try {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly; failures are
                // logged, not thrown.
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
            } catch (e: Exception) {
                Error("Show Soft keyboard error" + e.message)
                e.printStackTrace()
            }
        }

        /**
         * Toggles rather than shows, so a keyboard that is already open gets closed; it needs no
         * view, only the context's input method service.
         */
        fun showSoftKeyboard(context: Context) {
            try {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            } catch (e: Exception) {
                Error("Show Soft keyboard error" + e.message)
                e.printStackTrace()
            }
        }

        /**
         * English is the default. When the language is not EN, TC picks tc and every other value
         * picks sc; both comparisons ignore case. A null for the chosen language is returned as
         * null.
         */
        fun getCorrectString(eng: String?, tc: String?, sc: String?): String? {
            var returnToken: String? = eng
            if (!LocaleHelper.LANG_EN.equals(AppConstants.getCurrAPILanguage(), ignoreCase = true)) {
                if (LocaleHelper.LANG_TC.equals(
                        AppConstants.getCurrAPILanguage(),
                        ignoreCase = true
                    )
                ) {
                    returnToken = tc
                } else {
                    returnToken = sc
                }
            }
            return returnToken
        }

        /**
         * Does nothing below Android O. Each call creates the general channel again with default
         * importance and vibration. The high-importance parking channel is added only when
         * MallConfigure.mallName is Configure.Mall.CW.
         */
        fun updateNotificationChannel(context: Context) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = NOTIFICATION_CHANNEL_ID
                val name = context.getString(R.string.notification_channel_general)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel(channelId, name, importance)
                mChannel.enableVibration(true)
                notificationManager.createNotificationChannel(mChannel)

                if (MallConfigure.mallName == Configure.Mall.CW) {
                    val parkingChannelId = "car_park_beacon_notification_channel_id"
                    val parkingName = context.getString(R.string.notification_channel_parking)
                    val parkingImportance = NotificationManager.IMPORTANCE_HIGH
                    val parkingMChannel = NotificationChannel(parkingChannelId, parkingName, parkingImportance)
                    parkingMChannel.enableVibration(true)
                    notificationManager.createNotificationChannel(parkingMChannel)
                }
            }
        }

        /**
         * The one-argument Error forwards here with Configure.APP_NAME as the tag.
         */
        fun Error(tag: String, msg: String?) {
        }

        fun Info(tag: String, msg: String?) {
        }

        fun Log(tag: String, msg: String?) {
        }
    }
}
