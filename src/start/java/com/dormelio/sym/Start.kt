/*
 * Runs under the Robolectric runner on a fixed 360x640 dp xhdpi screen with native graphics, so
 * drawing produces real pixels. main() runs the launch test through JUnit outside any build test
 * task. It prints each failure's trace and exits with 0 on success, 1 otherwise.
 */
package com.dormelio.sym

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on its host here, Robolectric: not a test. It sends the manifest's launcher
 * intent as a phone's home screen does, lets the main looper run, and saves a screenshot of the
 * first screen to target/start-screenshot.png. Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity is found through the manifest's launch intent rather than named
        // here, so the start follows whichever activity the manifest declares.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Runs work posted to the main looper, such as delayed layout or loads, before the screen
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // 0, so this needs setup to have laid the window out.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/start-screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
