package com.prilavo.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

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

/** The activities of this app that the activity started, oldest first, leaving out the system's permission screen. */
fun started(activity: android.app.Activity): List<android.content.Intent> =
    generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.component?.packageName == "com.prilavo.app" }.toList()
