/*
 * Serializable record of an image's source, size, type and themes.
 */
package com.prilavo.app

import kotlinx.serialization.Serializable

@Serializable
data class Img(val src: String,val alt: String,val title: String,val width: Long,val height: Long,val type: String,val themes: String, val colorinvertable: Boolean)
