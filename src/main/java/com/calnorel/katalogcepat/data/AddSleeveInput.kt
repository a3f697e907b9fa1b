/*
 * Holds raw input for a new sleeve; prices stay strings, location and photo are optional.
 */
package com.calnorel.katalogcepat.data

import android.net.Uri

data class AddSleeveInput(
    val style: String,
    val sku: String,
    val cogs: String,
    val priceOffline: String,
    val sizes: List<String>,
    val warehouseLocation: String = "",
    val photoUri: Uri? = null,
)
