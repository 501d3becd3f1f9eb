/*
 * Converts between a JSON response and a data class of request id, error, LaTeX text and
 * confidence values, using one shared Klaxon instance.
 */
package com.prilavo.app

import com.beust.klaxon.Json
import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

data class Plot(@Json(name = "request_id") val requestID: String,val error: String,val latex: String, @Json(name = "latex_list") val latexList: List<Any?>,@Json(name = "latex_confidence") val latexConfidence: Long,@Json(name = "latex_confidence_rate") val latexConfidenceRate: Long){
    fun toJson() = klaxon.toJsonString(this)
    companion object {
        // Returns null when Klaxon produces no object.
        fun fromJson(json: String) = klaxon.parse<Plot>(json)
    }
}
