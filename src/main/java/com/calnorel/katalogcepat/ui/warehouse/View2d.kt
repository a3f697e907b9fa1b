/*
 * Converts warehouse metres to screen pixels and back, centring the map in the view and then
 * applying camera zoom and pan.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.ui.geometry.Offset
import com.calnorel.katalogcepat.data.api.WarehouseMapDto

/** Proyeksi meter↔pixel + zoom/pan
 *  (lebar = panjang x, tinggi = dalam y, dari atas). */
internal class View2d(map: WarehouseMapDto, viewW: Float, viewH: Float, camera: Camera2d) {
    /**
     * Takes the tighter axis after a 56 px margin, floors it at 4 px/m, then applies zoom; for
     * example, 20×12 m in 1056×656 px gives min(50, 50) = 50.
     */
    val scale: Float =
        minOf((viewW - 56f) / map.widthM.toFloat(), (viewH - 56f) / map.depthM.toFloat())
            .coerceAtLeast(4f) * camera.zoom
    /**
     * Centres the scaled map, then shifts it by the pan offset in pixels.
     */
    private val originX = (viewW - map.widthM.toFloat() * scale) / 2f + camera.panX
    private val originY = (viewH - map.depthM.toFloat() * scale) / 2f + camera.panY

    fun worldToScreen(xM: Double, yM: Double): Offset =
        Offset(originX + (xM * scale).toFloat(), originY + (yM * scale).toFloat())

    /**
     * The exact inverse of worldToScreen for this instance.
     */
    fun screenToWorld(p: Offset): Pair<Double, Double> =
        ((p.x - originX) / scale).toDouble() to ((p.y - originY) / scale).toDouble()
}
