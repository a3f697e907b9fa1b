package com.calnorel.katalogcepat.ui.warehouse

/** Draf map gudang. */
data class MapDraft(
    val id: Long? = null,
    val name: String = "",
    val widthM: String = "20",
    val depthM: String = "12",
)
