/*
 * Decides from a division string and two flags whether a user may use the app, and maps the
 * division to a display label.
 */
package com.calnorel.katalogcepat.data

object AppRoles {
    const val ADMIN = "admin"
    const val WAREHOUSE = "warehouse"
    const val PENGIRIMAN = "pengiriman"

    fun isAllowed(division: String?, isAdmin: Boolean, canCatalogStockOpname: Boolean = false): Boolean {
        if (isAdmin || canCatalogStockOpname) return true
        // Division is lowercased and trimmed, so " Warehouse " passes; a null division falls to
        // false.
        return when (division?.lowercase()?.trim()) {
            WAREHOUSE, PENGIRIMAN, ADMIN -> true
            else -> false
        }
    }

    fun label(division: String?, isAdmin: Boolean): String = when {
        isAdmin || division.equals(ADMIN, true) -> "Admin"
        division?.lowercase()?.trim() == WAREHOUSE -> "Gudang"
        division?.lowercase()?.trim() == PENGIRIMAN -> "Pengiriman"
        else -> "Pengguna"
    }
}
