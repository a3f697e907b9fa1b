/*
 * Holds one immutable snapshot of a product edit form: the product's own fields, its category
 * choice, its SKU rows, four photo slots, a separate form for adding a SKU, and progress and error
 * flags.
 */
package com.calnorel.katalogcepat.ui.edit

import android.net.Uri
import com.calnorel.katalogcepat.data.api.CatalogCategory
import com.calnorel.katalogcepat.data.api.CatalogSkuRow

/**
 * Costs and prices are kept as text, with cogs and addCogs starting at "0" and prices starting
 * empty. Each of the four photo angles has both an existing URL string and an optional new Uri.
 * addSizes is a set, so a size cannot be picked twice.
 */
data class EditProductUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val name: String = "",
    val sku: String = "",
    val cogs: String = "0",
    val priceOffline: String = "",
    val warehouseLocation: String = "",
    val categories: List<CatalogCategory> = emptyList(),
    val selectedCategoryId: Long? = null,
    val creatingCategory: Boolean = false,
    val style: String? = null,
    val missingStyles: List<String> = emptyList(),
    val skuRows: List<CatalogSkuRow> = emptyList(),
    // Daftar opsi ukuran, default S sampai 5XL.
    val sizeOptions: List<String> = listOf("S", "M", "L", "XL", "XXL", "3XL", "4XL", "5XL"),
    // URL foto yang sudah ada.
    val existingDepan: String? = null,
    val existingSampingKiri: String? = null,
    val existingSampingKanan: String? = null,
    val existingBelakang: String? = null,
    // Foto baru pilihan user.
    val photoDepan: Uri? = null,
    val photoSampingKiri: Uri? = null,
    val photoSampingKanan: Uri? = null,
    val photoBelakang: Uri? = null,
    // Form tambah SKU baru.
    val addStyle: String? = null,
    val addSku: String = "",
    val addCogs: String = "0",
    val addPrice: String = "",
    val addSizes: Set<String> = emptySet(),
    val addPhoto: Uri? = null,
    val addingSleeve: Boolean = false,
    val sleeveMessage: String? = null,
    val openedSleeveId: Long? = null,
    val error: String? = null,
)
