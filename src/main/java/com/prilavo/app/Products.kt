/*
 * Wraps a single product item string as a data class.
 */
package com.prilavo.app

data class Products(val product_item: String)
