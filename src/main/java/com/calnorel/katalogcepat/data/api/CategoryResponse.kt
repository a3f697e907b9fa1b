/*
 * Wraps a server reply holding an optional message and one catalog category.
 */
package com.calnorel.katalogcepat.data.api

data class CategoryResponse(
    val message: String? = null,
    val data: CatalogCategory? = null,
)
