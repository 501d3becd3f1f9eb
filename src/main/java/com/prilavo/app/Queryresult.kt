/*
 * Holds flags, counts, timings, host details and a list of Pod results as one serializable record.
 */
package com.prilavo.app

import kotlinx.serialization.Serializable

/**
 * With no defaults, every property must be present when this class is deserialized.
 */
@Serializable
data class Queryresult(val success: Boolean, val error:Boolean, val numpods: Long, val datatypes: String, val timedout: String, val timedoutpods: String, val timing: Double, val parsetiming :Double, val parsetimedout: Boolean,val recalculate:String,val id:String,val host:String,val server:String, val related:String, val version:String,val pods: List<Pod>)
