/*
 * Carries edited product form values; prices stay strings, while location, category and four photo
 * URIs default to empty or null.
 */
package com.calnorel.katalogcepat.data

import android.net.Uri

data class UpdateProductInput(
    val name: String,
    val sku: String,
    val cogs: String,
    val priceOffline: String,
    val warehouseLocation: String = "",
    val categoryId: Long? = null,
    val photoDepanUri: Uri? = null,
    val photoSampingKiriUri: Uri? = null,
    val photoSampingKananUri: Uri? = null,
    val photoBelakangUri: Uri? = null,
)
