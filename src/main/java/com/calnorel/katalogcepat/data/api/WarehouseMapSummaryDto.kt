/*
 * One row of the map list, carrying the sizes and rack_count without the racks themselves;
 * defaults fill in any missing keys.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseMapSummaryDto(
    val id: Long = 0L,
    val name: String = "Gudang",
    @SerializedName("width_m") val widthM: Double = 20.0,
    @SerializedName("depth_m") val depthM: Double = 12.0,
    @SerializedName("height_m") val heightM: Double = 4.0,
    @SerializedName("rack_count") val rackCount: Int = 0
)
