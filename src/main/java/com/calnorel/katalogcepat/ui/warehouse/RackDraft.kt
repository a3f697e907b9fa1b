package com.calnorel.katalogcepat.ui.warehouse

/** Draf rack. */
data class RackDraft(
    val id: Long? = null,
    val code: String = "",
    val name: String = "",
    val xM: String = "0",
    val yM: String = "0",
    val widthM: String = "1.2",
    val depthM: String = "0.6",
    val heightM: String = "2.2",
    val levels: String = "4",
    val color: String = "#0F766E",
)
