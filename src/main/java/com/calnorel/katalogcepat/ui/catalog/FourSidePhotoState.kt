/*
 * Holds one optional photo Uri per side, each null until it is set.
 */
package com.calnorel.katalogcepat.ui.catalog

import android.net.Uri

data class FourSidePhotoState(
    val depan: Uri? = null,
    val kanan: Uri? = null,
    val kiri: Uri? = null,
    val belakang: Uri? = null
)
