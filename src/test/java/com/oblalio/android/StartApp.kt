package com.oblalio.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.oblalio.android.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start on its host (README: the start command). Starts the mall API stand-in, does the
 * host's part (the device's id before the application is created, the manifest's launcher intent,
 * the content provider Robolectric does not create), runs the splash until MainActivity shows the
 * landing data, prints what the window shows and saves a picture of it to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartApp {

    @Test
    fun start() {
        TestMall.start()
        // a device always has its id; Robolectric leaves it unset
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "3f9c1e7a52b04d68")
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val splash = Robolectric.buildActivity(cls, launch).setup().get()
        println("Started ${splash.javaClass.simpleName}")

        var next: Intent? = null
        TestMall.waitFor(20000) { next = shadowOf(splash).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()

        // the landing data arrives from the server: wait until the window's texts stop changing
        var texts = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        TestMall.waitFor(20000) {
            val now = visibleTexts(main.window.decorView)
            if (now != texts) { texts = now; stableSince = System.currentTimeMillis() }
            System.currentTimeMillis() - stableSince > 1500
        }
        println("Activity shown: ${main.javaClass.name}")
        texts.forEach { println("  $it") }

        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved to ${out.path}")
    }

    private fun visibleTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
