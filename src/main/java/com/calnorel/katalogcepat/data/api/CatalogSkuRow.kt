package com.calnorel.katalogcepat.data.api

// Baris tabel SKU
data class CatalogSkuRow(
    val label: String? = null,
    val sku: String? = null,
    val size: String? = null
)
