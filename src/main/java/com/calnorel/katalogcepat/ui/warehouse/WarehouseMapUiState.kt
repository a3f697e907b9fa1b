/*
 * Holds all that the warehouse map screen draws as one immutable value: the map list, the open map
 * and its racks, the selection, the search text, open dialogs with their drafts, product-picker
 * results, and busy and error flags.
 */
package com.calnorel.katalogcepat.ui.warehouse

import com.calnorel.katalogcepat.data.api.CatalogProduct
import com.calnorel.katalogcepat.data.api.WarehouseMapDto
import com.calnorel.katalogcepat.data.api.WarehouseMapSummaryDto
import com.calnorel.katalogcepat.data.api.WarehouseRackDto

/**
 * Loading starts true and canEdit starts false until the first server response replaces them.
 */
data class WarehouseMapUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    val maps: List<WarehouseMapSummaryDto> = emptyList(),
    val map: WarehouseMapDto? = null,
    val racks: List<WarehouseRackDto> = emptyList(),
    val canEdit: Boolean = false,
    val selectedId: Long? = null,
    val editor: RackDraft? = null,
    val mapEditor: MapDraft? = null,
    val confirmDeleteMap: Boolean = false,
    val productPickerOpen: Boolean = false,
    val productQuery: String = "",
    val productLoading: Boolean = false,
    val productResults: List<CatalogProduct> = emptyList(),
    val assignedProductIds: List<Long> = emptyList(),
    // Kata kunci pencarian rak di lantai (kosong = tanpa filter)
    val searchQuery: String = ""
)
