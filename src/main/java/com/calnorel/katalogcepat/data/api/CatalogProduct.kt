/*
 * Describes one catalog product parsed by Gson from snake_case JSON keys. It carries price, cost,
 * stock, category, images, style grouping and nested SKU rows, image views and size variants.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and keys missing
 * from the JSON keep these values. A key sent as JSON null still sets a nullable field, lists
 * included, to null, so check for null before reading it.
 */
data class CatalogProduct(
    val id: Long = 0L,
    val name: String? = null,
    val sku: String? = null,
    val barcode: String? = null,
    val cogs: Double = 0.0,
    @SerializedName("price_offline") val priceOffline: Double = 0.0,
    val stock: Double = 0.0,
    @SerializedName("warehouse_location") val warehouseLocation: String? = null,
    @SerializedName("category_id") val categoryId: Long? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    val views: List<CatalogImageView>? = emptyList(),
    @SerializedName("is_active") val isActive: Boolean = true,
    val style: String? = null,
    @SerializedName("base_name") val baseName: String? = null,
    @SerializedName("missing_styles") val missingStyles: List<String>? = emptyList(),
    val skus: List<CatalogSkuRow>? = emptyList(),
    val variants: List<CatalogVariant>? = emptyList()
)
