/*
 * Permission flags for a user; stock-opname access defaults to false when the flag is missing.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class NativePermissions(
    @SerializedName("catalog_stock_opname")
    val catalogStockOpname: Boolean = false,
)
