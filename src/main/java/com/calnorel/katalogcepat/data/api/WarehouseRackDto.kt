/*
 * Describes one rack read from JSON: its position, size, levels, rotation, color, notes and the
 * products it holds, with snake_case keys mapped by SerializedName.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep these values.
 */
data class WarehouseRackDto(
    val id: Long = 0,
    val code: String = "",
    val name: String? = null,
    @SerializedName("x_m")
    val xM: Double = 0.0,
    @SerializedName("y_m")
    val yM: Double = 0.0,
    @SerializedName("width_m")
    val widthM: Double = 1.2,
    @SerializedName("depth_m")
    val depthM: Double = 0.6,
    @SerializedName("height_m")
    val heightM: Double = 2.2,
    val levels: Int = 4,
    @SerializedName("rotation_deg")
    val rotationDeg: Int = 0,
    val color: String = "#0F766E",
    val notes: String? = null,
    val products: List<WarehouseRackProductDto> = emptyList()
)
