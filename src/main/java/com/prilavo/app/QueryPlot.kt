/*
 * A serializable wrapper that holds a single Queryresult for kotlinx.serialization.
 */
package com.prilavo.app

import kotlinx.serialization.Serializable

@Serializable
data class QueryPlot(val queryresult: Queryresult)
