/*
 * Holds a style form's entries as raw text, a set of sizes and four optional photo URIs.
 */
package com.calnorel.katalogcepat.ui.create

import android.net.Uri

data class StyleFormState(
    val sku: String = "",
    val cogs: String = "0",
    val price: String = "",
    val sizes: Set<String> = emptySet(),
    val photoDepan: Uri? = null,
    val photoKanan: Uri? = null,
    val photoKiri: Uri? = null,
    val photoBelakang: Uri? = null,
)
