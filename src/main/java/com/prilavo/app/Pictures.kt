/*
 * Wraps one picture URL that PicturesAdapter shows as a row.
 */
package com.prilavo.app

data class Pictures (
    val pictureUrl:String
)
