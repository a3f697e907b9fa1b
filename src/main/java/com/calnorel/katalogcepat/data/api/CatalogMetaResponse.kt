/*
 * Holds catalog metadata parsed by Gson: sizes, categories, a default category and a price step
 * for sizes above XL.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep these defaults, but a key sent as JSON null still leaves a list
 * null.
 */
data class CatalogMetaResponse(
    val sizes: List<String>? = emptyList(),
    @SerializedName("price_step_above_xl") val priceStepAboveXl: Double = 10000.0,
    val categories: List<CatalogCategory>? = emptyList(),
    @SerializedName("default_category_id") val defaultCategoryId: Long? = null
)
