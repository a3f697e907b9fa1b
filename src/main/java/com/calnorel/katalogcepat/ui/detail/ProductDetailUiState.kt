/*
 * Holds the product detail screen's state: the loaded product, busy flags, opname inputs and
 * messages.
 */
package com.calnorel.katalogcepat.ui.detail

import com.calnorel.katalogcepat.data.api.CatalogProduct

data class ProductDetailUiState(
    val product: CatalogProduct? = null,
    val loading: Boolean = false,
    val printing: Boolean = false,
    val deleting: Boolean = false,
    val deleted: Boolean = false,
    val savingOpname: Boolean = false,
    val canStockOpname: Boolean = false,
    val physicalQty: String = "",
    val sizePhysicalQty: Map<Long, String> = emptyMap(),
    val opnameReason: String = "Stock opname Owner",
    val error: String? = null,
    val message: String? = null,
) {
    val hasSizeVariants: Boolean
        get() = !product?.variants.isNullOrEmpty()

    val physicalTotal: Double
        get() {
            // Accepts a comma as the decimal separator and counts blank or unparseable text as
            // zero, so " 2,5 " gives 2.5.
            if (!hasSizeVariants) return physicalQty.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
            // With variants, only the per-size map is summed and physicalQty is ignored; an empty
            // map gives 0.0.
            return sizePhysicalQty.values.sumOf { raw ->
                raw.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
            }
        }
}
