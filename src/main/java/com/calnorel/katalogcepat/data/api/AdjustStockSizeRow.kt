/*
 * One per-size adjust-stock row, giving the counted physical quantity for a single variant.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class AdjustStockSizeRow(
    @SerializedName("variant_id") val variantId: Long,
    @SerializedName("physical_qty") val physicalQty: Double,
)
