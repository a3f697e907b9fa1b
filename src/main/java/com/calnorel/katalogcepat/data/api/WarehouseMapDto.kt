/*
 * Map details parsed from JSON; all parameters have defaults, giving a no-arg constructor, so Gson
 * keeps these values when keys are absent.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseMapDto(
    val id: Long = 0L,
    val name: String = "Gudang Utama",
    @SerializedName("width_m") val widthM: Double = 20.0,
    @SerializedName("depth_m") val depthM: Double = 12.0,
    @SerializedName("height_m") val heightM: Double = 4.0
)
