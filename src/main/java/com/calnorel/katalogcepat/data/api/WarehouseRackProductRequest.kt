/*
 * Request body naming one product by id, which defaults to null.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseRackProductRequest(
    @SerializedName("product_id")
    val productId: Long? = null
)
