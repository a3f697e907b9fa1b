package com.calnorel.katalogcepat.ui.warehouse

/** Parameter kamera 2D: zoom (1 = fit) + geser. */
internal data class Camera2d(val zoom: Float, val panX: Float, val panY: Float)
