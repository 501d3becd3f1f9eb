/*
 * Checks that Plot.fromJson reads a Mathpix-shaped reply into the expected fields, and that toJson
 * followed by fromJson gives back an equal Plot.
 */
package com.prilavo.app

import org.junit.Assert.assertEquals
import org.junit.Test

class PlotTest {
    @Test
    fun mathpixReplyRoundTripsThroughKlaxon() {
        val reply = """{"latex":"2x+3=7","request_id":"r1","latex_list":["2x+3=7"],"latex_confidence":1,"latex_confidence_rate":1,"error":""}"""
        val plot = Plot.fromJson(reply)!!
        assertEquals(Plot("r1", "", "2x+3=7", listOf("2x+3=7"), 1, 1), plot)
        assertEquals(plot, Plot.fromJson(plot.toJson()))
    }
}
