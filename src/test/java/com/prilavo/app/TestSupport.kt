package com.prilavo.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Runs the main looper until the condition holds: the app's worker threads post their results there. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A typed 2x+3=7, for the camera and the gallery. */
val equationPicture: String = ClassLoader.getSystemResource("equation.png").path

/** A PNG file of the text, typed black on white like equation.png. */
fun picture(text: String): String {
    val image = BufferedImage(640, 160, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 640, 160); color = Color.BLACK; font = Font(Font.SERIF, Font.PLAIN, 80); drawString(text, 20, 110); dispose() }
    return File.createTempFile("picture", ".png").apply { deleteOnExit(); ImageIO.write(image, "png", this) }.path
}

/** The activities of this app that the activity started, oldest first, leaving out the system's permission screen. */
fun started(activity: android.app.Activity): List<android.content.Intent> =
    generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.component?.packageName == "com.prilavo.app" }.toList()
