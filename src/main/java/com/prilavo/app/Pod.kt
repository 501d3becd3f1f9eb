/*
 * Describes one serializable pod: title, scanner, id, position, error flag and subpods, plus
 * optional primary flag and states defaulting to null.
 */
package com.prilavo.app

import kotlinx.serialization.Serializable

@Serializable
data class Pod(
        val title: String,
        val scanner: String,
        val id: String,
        val position: Long,
        val error: Boolean,
        val numsubpods: Long,
        val subpods: List<Subpod>,
        val primary: Boolean? = null, val states: List<State>? = null)
