/*
 * Payload of every single-map call; racks is nullable because an explicit JSON null overrides its
 * empty-list default.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseMapResponse(
    val map: WarehouseMapDto? = null,
    val racks: List<WarehouseRackDto>? = emptyList(),
    @SerializedName("assigned_product_ids") val assignedProductIds: List<Long> = emptyList(),
    @SerializedName("can_edit") val canEdit: Boolean = false
)
