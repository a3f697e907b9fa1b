/*
 * Holds the product-creation form as one immutable value that the view model replaces with edited
 * copies. It covers the shared product fields, three per-style sections (pendek, panjang,
 * tigaPerempat) of StyleFormState, and request flags for saving, errors and completion.
 */
package com.calnorel.katalogcepat.ui.create

import android.net.Uri
import com.calnorel.katalogcepat.data.api.CatalogCategory

data class CreateProductUiState(
    val name: String = "",
    val categories: List<CatalogCategory> = emptyList(),
    val selectedCategoryId: Long? = null,
    val creatingCategory: Boolean = false,
    val hasPendek: Boolean = false,
    val hasPanjang: Boolean = false,
    val hasTigaPerempat: Boolean = false,
    val sku: String = "",
    val cogs: String = "0",
    val priceOffline: String = "",
    val warehouseLocation: String = "",
    val sizes: Set<String> = emptySet(),
    val photoDepan: Uri? = null,
    val photoKanan: Uri? = null,
    val photoKiri: Uri? = null,
    val photoBelakang: Uri? = null,
    val pendek: StyleFormState = StyleFormState(),
    val panjang: StyleFormState = StyleFormState(),
    val tigaPerempat: StyleFormState = StyleFormState(),
    val sizeOptions: List<String> = listOf("S", "M", "L", "XL", "XXL", "3XL", "4XL", "5XL"),
    val saving: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false,
) {
    /**
     * This is true once any style flag is set. Save then checks each enabled style section instead
     * of the shared sku and priceOffline.
     */
    val usesLengthStyles: Boolean
        get() = hasPendek || hasPanjang || hasTigaPerempat
}
