/*
 * One page of products, with the list defaulting to empty and pagination kept in meta.
 */
package com.calnorel.katalogcepat.data.api

data class ProductListResponse(
    val data: List<CatalogProduct>? = emptyList(),
    val meta: PageMeta? = null,
)
