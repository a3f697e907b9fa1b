/*
 * Holds, as one immutable value, everything entered for a new product: a name, an optional
 * category, three variant flags, and parent fields plus one group per variant, each being a SKU,
 * cost, price, size list and four optional photo URIs.
 */
package com.calnorel.katalogcepat.data

import android.net.Uri

/**
 * Cost and price stay raw strings, cost defaulting to "0" and price to empty, so no parsing or
 * validation happens here; every field except name, hasPendek and hasPanjang has a default, so
 * callers can pass only the groups they fill.
 */
data class CreateProductInput(
    val name: String,
    val categoryId: Long? = null,
    val hasPendek: Boolean,
    val hasPanjang: Boolean,
    val hasTigaPerempat: Boolean = false,
    // Default parent fields
    val sku: String = "",
    val cogs: String = "0",
    val priceOffline: String = "",
    val warehouseLocation: String = "",
    val sizes: List<String> = emptyList(),
    val photoDepanUri: Uri? = null,
    val photoKananUri: Uri? = null,
    val photoKiriUri: Uri? = null,
    val photoBelakangUri: Uri? = null,
    // Pendek
    val skuPendek: String = "",
    val cogsPendek: String = "0",
    val pricePendek: String = "",
    val sizesPendek: List<String> = emptyList(),
    val photoPendekDepanUri: Uri? = null,
    val photoPendekKananUri: Uri? = null,
    val photoPendekKiriUri: Uri? = null,
    val photoPendekBelakangUri: Uri? = null,
    // Panjang
    val skuPanjang: String = "",
    val cogsPanjang: String = "0",
    val pricePanjang: String = "",
    val sizesPanjang: List<String> = emptyList(),
    val photoPanjangDepanUri: Uri? = null,
    val photoPanjangKananUri: Uri? = null,
    val photoPanjangKiriUri: Uri? = null,
    val photoPanjangBelakangUri: Uri? = null,
    // Tiga Perempat
    val skuTigaPerempat: String = "",
    val cogsTigaPerempat: String = "0",
    val priceTigaPerempat: String = "",
    val sizesTigaPerempat: List<String> = emptyList(),
    val photoTigaPerempatDepanUri: Uri? = null,
    val photoTigaPerempatKananUri: Uri? = null,
    val photoTigaPerempatKiriUri: Uri? = null,
    val photoTigaPerempatBelakangUri: Uri? = null
)
