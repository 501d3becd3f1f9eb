package com.prilavo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.ApiStandIn
import java.io.File
import java.time.Duration

/**
 * The README's start command, not a test: starts the API stand-in, launches the manifest's launcher activity
 * and saves what it shows as target/screenshots/snap.png. Given a picture (-Dfotoapparat.picture), it also
 * snaps it, flips the sticky switch and saves the snapped and solve screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    /** Lets the clock run for two seconds, so that frames are laid out and Picasso's pictures arrive. */
    private fun settle() = repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }

    @Test
    fun start() {
        ApiStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        settle()
        screenshot(activity, "snap")
        if (System.getProperty("fotoapparat.picture") == null) return

        activity.findViewById<View>(R.id.capture_btn).performClick()
        waitUntil { activity.findViewById<View>(R.id.loaderCardView).visibility == View.GONE }
        screenshot(activity, "snapped")
        activity.findViewById<View>(R.id.sticky_switch).performClick()
        val solve = Robolectric.buildActivity(SolveActivity::class.java, started(activity).last()).setup().get()
        waitUntil { solve.findViewById<View>(R.id.loaderCardView).visibility == View.GONE }
        settle()
        screenshot(solve, "solve")
        val snaps = app.getSharedPreferences("snaps", Context.MODE_PRIVATE)
        val number = snaps.getString("numberOfSnaps", "0")
        println("Snap $number: ${snaps.getString("snappedAnswer$number", null)}")
    }
}
