package com.prilavo.app

data class Plot(val requestID: String,val error: String,val latex: String, val latexList: List<Any?>,val latexConfidence: Long,val latexConfidenceRate: Long){
    fun toJson() = klaxon.toJsonString(this)
    companion object {
        // Returns a nullable Plot, as Klaxon's parse does.
        fun fromJson(json: String) = klaxon.parse<Plot>(json)
    }
}
