/*
 * Holds a create-product reply: an optional message plus the created products, which default to an
 * empty list.
 */
package com.calnorel.katalogcepat.data.api

data class CreateProductResponse(
    val message: String? = null,
    val data: List<CatalogProduct>? = emptyList(),
)
