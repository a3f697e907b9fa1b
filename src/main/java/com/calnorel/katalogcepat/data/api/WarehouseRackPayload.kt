/*
 * Outgoing rack body shaped like WarehouseRackDto without id or products; code, position, size,
 * levels and color must be given, while name, rotation and notes have defaults.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseRackPayload(
    val code: String,
    val name: String? = null,
    @SerializedName("x_m")
    val xM: Double,
    @SerializedName("y_m")
    val yM: Double,
    @SerializedName("width_m")
    val widthM: Double,
    @SerializedName("depth_m")
    val depthM: Double,
    @SerializedName("height_m")
    val heightM: Double,
    val levels: Int,
    @SerializedName("rotation_deg")
    val rotationDeg: Int = 0,
    val color: String,
    val notes: String? = null
)
