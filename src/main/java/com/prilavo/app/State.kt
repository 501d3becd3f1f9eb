/*
 * Serializable name and input string, compared by value as a data class.
 */
package com.prilavo.app

import kotlinx.serialization.Serializable

@Serializable
data class State(val name: String, val input: String)
