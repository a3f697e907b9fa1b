/*
 * Payload returned by the list and delete calls; empty lists and a false can_edit stand in when
 * the server leaves keys out.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class WarehouseMapListResponse(
    val maps: List<WarehouseMapSummaryDto> = emptyList(),
    @SerializedName("assigned_product_ids") val assignedProductIds: List<Long> = emptyList(),
    @SerializedName("can_edit") val canEdit: Boolean = false
)
