/*
 * One product image view: zone, label, image URL and whether an image exists.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class CatalogImageView(
    val zone: String? = null,
    val label: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("has_image") val hasImage: Boolean = false,
)
