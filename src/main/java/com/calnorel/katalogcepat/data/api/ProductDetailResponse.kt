/*
 * Single-product reply with optional product data and message, both nullable.
 */
package com.calnorel.katalogcepat.data.api

data class ProductDetailResponse(
    val data: CatalogProduct? = null,
    val message: String? = null,
)
