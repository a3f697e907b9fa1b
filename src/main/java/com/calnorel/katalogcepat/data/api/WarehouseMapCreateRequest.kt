/*
 * Body sent to create a map; only the name is required, and the sizes fall back to 20 by 12 by 4.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseMapCreateRequest(
    val name: String,
    @SerializedName("width_m") val widthM: Double = 20.0,
    @SerializedName("depth_m") val depthM: Double = 12.0,
    @SerializedName("height_m") val heightM: Double = 4.0
)
