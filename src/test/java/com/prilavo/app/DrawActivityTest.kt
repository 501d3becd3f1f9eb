/*
 * Drives DrawActivity through Robolectric. It draws a seven with synthetic touch events, clicks
 * recognise, and idles the main looper until the loader hides. It then checks the recognised text
 * and the intent that solve starts. ApiStandIn.start() must run first, because recognition makes
 * an HTTPS call that its local server answers by running tesseract on the picture.
 */
package com.prilavo.app

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.ApiStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawActivityTest {

    /**
     * Sends the points as one gesture: the first as ACTION_DOWN, the last as ACTION_UP and the
     * rest as ACTION_MOVE, all with the same time. DrawPad draws only on moves, so a stroke needs
     * at least three points to leave any line.
     */
    private fun stroke(pad: View, vararg points: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    @Test
    fun drawnStrokesAreRecognisedAndSolved() {
        ApiStandIn.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), DrawActivity::class.java)
            .putExtra("equationToSolve", "old" as CharSequence).putExtra("typeOfSolution", "plot")
        val activity = Robolectric.buildActivity(DrawActivity::class.java, intent).setup().get()
        val field = activity.findViewById<EditText>(R.id.snapped_value_txt)
        assertEquals("old", field.text.toString())

        // A seven: a bar along the top, then the stem down to the left.
        val pad = activity.findViewById<View>(R.id.draw_pad)
        // Each stroke repeats its last point because the ACTION_UP event draws nothing. The first
        // stroke draws 100→150→200 along y=100, and the second draws down and left to (130, 250).
        stroke(pad, 100f to 100f, 150f to 100f, 200f to 100f, 200f to 100f)
        stroke(pad, 200f to 100f, 165f to 175f, 130f to 250f, 130f to 250f)
        activity.findViewById<View>(R.id.recognise_btn).performClick()
        waitUntil { activity.findViewById<View>(R.id.loaderCardView).visibility == View.GONE }
        assertEquals("7", field.text.toString())

        activity.findViewById<View>(R.id.solve_btn).performClick()
        val solve = started(activity).single()
        assertEquals(SolveActivity::class.java.name, solve.component?.className)
        // Both the recognised text and the type from the starting intent must reach SolveActivity.
        assertEquals("7" to "plot", solve.getStringExtra("equationToSolve") to solve.getStringExtra("typeOfSolution"))
    }
}
