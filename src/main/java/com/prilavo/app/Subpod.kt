/*
 * Serializable subpod made of a title, an Img and its plain text.
 */
package com.prilavo.app

import kotlinx.serialization.Serializable

@Serializable
data class Subpod(val title: String, val img: Img, val plaintext: String)
