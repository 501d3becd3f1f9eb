/*
 * Robolectric tests for SolveActivity, answered by ApiStandIn's Symja solver. They cover which
 * solution and graph pictures the lists keep, what the "snaps" preferences store for an answered
 * equation, and how an unsolvable query is reported. Each test opens the activity with an equation
 * and a solution type, then waits until both the loader card and the spinner are hidden.
 */
package com.prilavo.app

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class SolveActivityTest {

    /**
     * Within one test the snap numbers keep counting across activities, so the second test's
     * answers land under 1 and then under 2.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("snaps", Context.MODE_PRIVATE)

    @Before
    fun setUp() = ApiStandIn.start()

    private fun solve(equation: String, typeOfSolution: String = "stepbystep"): SolveActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SolveActivity::class.java)
            .putExtra("equationToSolve", equation).putExtra("typeOfSolution", typeOfSolution)
        val activity = Robolectric.buildActivity(SolveActivity::class.java, intent).setup().get()
        waitForAnswer(activity)
        return activity
    }

    private fun waitForAnswer(activity: SolveActivity) =
        waitUntil { activity.findViewById<View>(R.id.loaderCardView).visibility == View.GONE && activity.spin_kit.visibility == View.GONE }

    private fun count(activity: SolveActivity, id: Int) = activity.findViewById<RecyclerView>(id).adapter!!.itemCount

    @Test
    fun showsSolutionAndGraphPicturesAndStoresTheSnap() {
        // Starting the count at 3 makes this answer snap 4, so every stored key ends in 4.
        prefs.edit().putString("numberOfSnaps", "3").commit()
        val activity = solve("x^2=4")
        // Input and two results make three solution pictures, of which the first two are dropped.
        assertEquals(1, count(activity, R.id.solutions_recyclerview))
        assertEquals(1, count(activity, R.id.graphs_recyclerview))
        assertEquals("4", prefs.getString("numberOfSnaps", null))
        // Solving x^2=4 gives the result subpods "x = -2" and "x = 2"; the stored answer is the
        // first of them.
        assertEquals("x = -2", prefs.getString("snappedAnswer4", null))
        assertEquals(activity.graphs[0].pictureUrl, prefs.getString("snappedGraph4", null))
        assertEquals(true, prefs.getString("snappedEquation4", null)!!.contains("solve"))

        // After recalculating, the lists hold four and two items, and the snap count stays at 4,
        // so a recalculation is not counted as a new snap.
        activity.findViewById<View>(R.id.recalculateBtn).performClick()
        waitForAnswer(activity)
        assertEquals(4, count(activity, R.id.solutions_recyclerview))
        assertEquals(2, count(activity, R.id.graphs_recyclerview))
        assertEquals("4", prefs.getString("numberOfSnaps", null))
    }

    @Test
    fun keepsFewSolutionPicturesAndStoresNothingWithoutAnAnswer() {
        val activity = solve("2x+3=7", "plot")
        // With the "plot" type, two solution pictures remain for 2x+3=7, and its answer is stored
        // as snap 1.
        assertEquals(2, count(activity, R.id.solutions_recyclerview))
        assertEquals("x = 2", prefs.getString("snappedAnswer1", null))

        // Wolfram|Alpha answers a query it can't solve without pods, which the reply model can't read.
        val unsolvable = solve("1=2")
        assertEquals(0, count(unsolvable, R.id.solutions_recyclerview))
        assertEquals(0, count(unsolvable, R.id.graphs_recyclerview))
        assertNull(prefs.getString("snappedAnswer2", null))
        // The unreadable reply fills neither list and stores no answer; only the toast reports it.
        assertEquals("Error: The answer could not be read", ShadowToast.getTextOfLatestToast())
    }
}
