/*
 * Result of an adjust-stock call, carrying stock before and after the change and, optionally, the
 * updated product.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class AdjustStockResponse(
    val ok: Boolean = false,
    val message: String? = null,
    @SerializedName("stock_before") val stockBefore: Double = 0.0,
    @SerializedName("stock_after") val stockAfter: Double = 0.0,
    val data: CatalogProduct? = null,
)
