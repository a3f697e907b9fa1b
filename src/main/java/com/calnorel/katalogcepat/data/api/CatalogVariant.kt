package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

// Varian (ukuran) produk
data class CatalogVariant(
    val id: Long = 0L,
    val sku: String? = null,
    val barcode: String? = null,
    val size: String? = null,
    val stock: Double = 0.0,
    @SerializedName("price_offline") val priceOffline: Double = 0.0,
    @SerializedName("is_active") val isActive: Boolean = true
)
