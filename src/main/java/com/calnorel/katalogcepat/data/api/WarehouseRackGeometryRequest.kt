/*
 * Request body with a rack's new x and y position; width and depth may be left null.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseRackGeometryRequest(
    @SerializedName("x_m")
    val xM: Double,
    @SerializedName("y_m")
    val yM: Double,
    @SerializedName("width_m")
    val widthM: Double? = null,
    @SerializedName("depth_m")
    val depthM: Double? = null
)
