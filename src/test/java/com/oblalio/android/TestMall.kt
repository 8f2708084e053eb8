package com.oblalio.android

import android.os.Looper
import com.oblalio.android.base.BaseAsyncTask
import com.oblalio.mallapi.MallApiServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * The mall API stand-in for tests and the start: one server per JVM, the settings pointed at it.
 */
object TestMall {
    private const val STARTED = "mall.api.started"

    /**
     * Starts the server once per JVM (Robolectric may load this class in several sandboxes, so the
     * JVM-wide system properties say whether it runs), sets mall.api.domain, splus.api.url and
     * parking.sdk.url, and returns the domain ("http://127.0.0.1:<port>/").
     */
    fun start(): String = synchronized(System.getProperties()) {
        val domain = System.getProperty(STARTED) ?: MallApiServer.start().baseUrl.also { System.setProperty(STARTED, it) }
        System.setProperty("mall.api.domain", domain)
        System.setProperty("splus.api.url", domain + "splus/userInfo")
        System.setProperty("parking.sdk.url", domain + "parkingSDK/map.html")
        domain
    }

    /** Forgets every device's registration, favourites, car plate and push switch. */
    fun reset() {
        val c = URL(start() + "admin/reset").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.inputStream.use { it.readBytes() }
        c.disconnect()
    }

    /**
     * Runs the main looper, its clock moving on as the real one does (so frames and short delays run),
     * until cond() holds; fails the test after timeoutMs.
     */
    fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    /**
     * Waits until no request of the app's task pool runs and the main looper has nothing due, three rounds in a
     * row: every answer the screens asked for is handled, none is left to land in a later test.
     */
    fun settle() {
        val pool = BaseAsyncTask.executor as ThreadPoolExecutor
        var quiet = 0
        waitFor { if (pool.activeCount == 0 && shadowOf(Looper.getMainLooper()).isIdle) ++quiet >= 3 else { quiet = 0; false } }
    }
}
