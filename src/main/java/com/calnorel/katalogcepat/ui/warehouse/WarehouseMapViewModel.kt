package com.calnorel.katalogcepat.ui.warehouse

import com.calnorel.katalogcepat.data.api.WarehouseMapDto
import com.calnorel.katalogcepat.data.api.WarehouseRackDto
import com.calnorel.katalogcepat.data.api.WarehouseRackPayload
import kotlin.math.abs
import kotlin.math.roundToInt

val RACK_COLORS = listOf("#0F766E", "#1D4ED8", "#B45309", "#BE123C", "#6D28D9", "#047857")

/** Id rak yang cocok dengan kata kunci (nomor/nama rak, nama/SKU/barcode produk). */
fun matchingRackIds(racks: List<WarehouseRackDto>, query: String): List<Long> {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return emptyList()
    return racks.filter { r ->
        r.code.lowercase().contains(q) ||
            (r.name ?: "").lowercase().contains(q) ||
            r.products.any { p ->
                p.name.lowercase().contains(q) ||
                    (p.sku ?: "").lowercase().contains(q) ||
                    (p.barcode ?: "").lowercase().contains(q)
            }
    }.map { it.id }
}

/** Bulatkan ke kelipatan 0,1 terdekat. */
private fun snapTenth(value: Double) = (value * 10.0).roundToInt() / 10.0

/** Slot cerdas buat menambah rak: utamakan tempel sisi kanan rak terpilih (jarak 0,3 m),
 *  lalu bawah; fallback ke [nextSlot] yang sesuai kisi. */
private fun copySlot(
    map: WarehouseMapDto,
    rack: WarehouseRackDto,
    racks: List<WarehouseRackDto>
): Pair<Double, Double> {
    val gap = 0.3
    val candidates = listOf(
        Pair((rack.xM + rack.widthM + gap), rack.yM),
        Pair(rack.xM, (rack.yM + rack.depthM + gap)),
        Pair((rack.xM + rack.widthM + gap), (rack.yM + rack.depthM + gap))
    )
    for ((x, y) in candidates) {
        // The 0.01 m slack absorbs floating-point error, so a rack ending exactly at the map edge
        // still fits.
        val insideMap =
            x >= 0.0 && y >= 0.0 &&
                x + rack.widthM <= map.widthM + 0.01 &&
                y + rack.depthM <= map.depthM + 0.01
        // Strict comparisons, so racks touching only along an edge do not count as overlapping.
        val overlaps = racks.any { o ->
            x < o.xM + o.widthM && x + rack.widthM > o.xM &&
                y < o.yM + o.depthM && y + rack.depthM > o.yM
        }
        if (insideMap && !overlaps) return Pair(x, y)
    }
    return nextSlot(map, racks)
}

private fun nextCode(racks: List<WarehouseRackDto>): String {
    val taken = racks.map { it.code.uppercase() }.toSet()
    var n = 1
    // Picks the lowest free number, case-insensitive: with A1 and A3 taken, this gives A2.
    while (taken.contains("A$n")) n++
    return "A$n"
}

/** Posisi kosong berikutnya di kisi (untuk panduan penambahan rak). */
private fun nextSlot(map: WarehouseMapDto, racks: List<WarehouseRackDto>): Pair<Double, Double> {
    var y = 1.0
    while (y + 0.6 <= map.depthM) {
        var x = 1.0
        while (x + 1.2 <= map.widthM) {
            // A slot counts as taken only when a rack's origin lies within 0.2 m of it.
            val taken = racks.any { abs(it.xM - x) < 0.2 && abs(it.yM - y) < 0.2 }
            if (!taken) return Pair(x, y)
            x += 1.6
        }
        // The row step is 1.8 m (0.6 m depth plus a 1.2 m aisle), and the column step is 1.6 m.
        y += 0.6 + 1.2
    }
    // When the grid is full, (1, 1) is returned even if it is occupied.
    return Pair(1.0, 1.0)
}

/**
 * 3.0 prints as "3" and 2.5 as "2.5". "%.1f" follows the default locale, which may write a comma.
 */
private fun Double.toPlain(): String =
    if (this == this.toLong().toDouble()) this.toLong().toString() else "%.1f".format(this)

private fun RackDraft.toPayload(): WarehouseRackPayload? {
    // A comma is accepted as the decimal separator, so "2,5" parses as 2.5.
    val x = xM.replace(',', '.').toDoubleOrNull() ?: return null
    val y = yM.replace(',', '.').toDoubleOrNull() ?: return null
    val w = widthM.replace(',', '.').toDoubleOrNull() ?: return null
    val dep = depthM.replace(',', '.').toDoubleOrNull() ?: return null
    val h = heightM.replace(',', '.').toDoubleOrNull() ?: return null
    // Non-numeric levels reject the draft, while other values are clamped, e.g. 15 becomes 10.
    val levels = (levels.toIntOrNull() ?: return null).coerceIn(1, 10)
    val code = code.trim().uppercase()
    if (code.isEmpty()) return null
    return WarehouseRackPayload(
        code = code,
        name = name.trim().ifBlank { null },
        xM = x, yM = y, widthM = w, depthM = dep, heightM = h,
        levels = levels, color = color
    )
}
