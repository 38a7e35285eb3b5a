/*
 * Stand-in for the phone, and the start: boots MainActivity under Robolectric, renders the screen
 * to a PNG (the path in args[0]) and prints the log lines. It runs through JUnitCore on the test
 * class path and is not picked up as a test.
 */
package com.ixdaren.stubs

import android.os.Looper
import com.ixdaren.app.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun boot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val scene = activity.composeScene!!
        // A growing frame time lets animations finish.
        for (frame in 1..30) scene.render(frame * 50_000_000L)
        val png = scene.render(31 * 50_000_000L).encodeToData(EncodedImageFormat.PNG)!!
        val file = File(System.getProperty(SCREEN_FILE))
        file.parentFile?.mkdirs()
        file.writeBytes(png.bytes)
        println("Ekran: $file")
        activity.logLines.forEach(::println)
    }

    companion object {
        private const val SCREEN_FILE = "ixdaren.screen"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(SCREEN_FILE, args.firstOrNull() ?: "target/screen.png")
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
