/*
 * One product held on a rack as read from JSON; image_url maps to imageUrl, and every field has a
 * default for missing keys.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseRackProductDto(
    val id: Long = 0,
    val name: String = "",
    val sku: String? = null,
    val barcode: String? = null,
    val stock: Double = 0.0,
    val style: String? = null,
    @SerializedName("image_url")
    val imageUrl: String? = null
)
