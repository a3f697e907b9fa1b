/*
 * Catalog category record with id, display name and slug.
 */
package com.calnorel.katalogcepat.data.api

data class CatalogCategory(
    val id: Long = 0,
    val name: String? = null,
    val slug: String? = null,
)
