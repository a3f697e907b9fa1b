/*
 * Adjust-stock request body: set physicalQty for flat mode or sizes for per-size mode; Gson omits
 * null fields.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class AdjustStockRequest(
    /** Flat mode */
    @SerializedName("physical_qty") val physicalQty: Double? = null,
    val reason: String? = null,
    /** Per-size mode */
    val sizes: List<AdjustStockSizeRow>? = null,
)
