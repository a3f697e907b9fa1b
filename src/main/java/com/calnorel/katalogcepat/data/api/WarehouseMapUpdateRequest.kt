/*
 * Partial map edit where every field is optional; under Gson's default settings, null properties
 * are left out of the JSON.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseMapUpdateRequest(
    val name: String? = null,
    @SerializedName("width_m") val widthM: Double? = null,
    @SerializedName("depth_m") val depthM: Double? = null,
    @SerializedName("height_m") val heightM: Double? = null
)
