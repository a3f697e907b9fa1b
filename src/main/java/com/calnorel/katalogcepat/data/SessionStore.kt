/*
 * Keeps the login session, role flags, printer choices and label size in one private
 * SharedPreferences file. Each property reads straight from preferences on get and writes through
 * an edit block on set, so nothing is cached in memory. clearAuth drops only the login and role
 * keys, so printer settings outlive a logout. The permission checks are worked out from the stored
 * division text and the two boolean flags.
 */
package com.calnorel.katalogcepat.data

import android.content.Context
import androidx.core.content.edit

class SessionStore(context: Context) {
    /**
     * The application context is used so the store never holds on to the Activity or other
     * short-lived context it was built from.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Setting null passes null to putString, which SharedPreferences treats as removing the key,
     * so the getter then returns null again.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_TOKEN, value) }

    var userName: String?
        get() = prefs.getString(KEY_USER, null)
        set(value) = prefs.edit { putString(KEY_USER, value) }

    var division: String?
        get() = prefs.getString(KEY_DIVISION, null)
        set(value) = prefs.edit { putString(KEY_DIVISION, value) }

    var isAdmin: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)
        set(value) = prefs.edit { putBoolean(KEY_IS_ADMIN, value) }

    var canCatalogStockOpname: Boolean
        get() = prefs.getBoolean(KEY_CATALOG_STOCK_OPNAME, false)
        set(value) = prefs.edit { putBoolean(KEY_CATALOG_STOCK_OPNAME, value) }

    var printerAddress: String?
        get() = prefs.getString(KEY_PRINTER, null)
        set(value) = prefs.edit { putString(KEY_PRINTER, value) }

    var printerName: String?
        get() = prefs.getString(KEY_PRINTER_NAME, null)
        set(value) = prefs.edit { putString(KEY_PRINTER_NAME, value) }

    var cardPrinterAddress: String?
        get() = prefs.getString(KEY_CARD_PRINTER, null)
        set(value) = prefs.edit { putString(KEY_CARD_PRINTER, value) }

    var cardPrinterName: String?
        get() = prefs.getString(KEY_CARD_PRINTER_NAME, null)
        set(value) = prefs.edit { putString(KEY_CARD_PRINTER_NAME, value) }

    /**
     * Falls back to "15x33" whenever nothing has been stored; any stored string is returned as is,
     * without checking it.
     */
    var d30LabelSize: String
        get() = prefs.getString(KEY_D30_LABEL_SIZE, null) ?: "15x33"
        set(value) = prefs.edit { putString(KEY_D30_LABEL_SIZE, value) }

    /**
     * Only the login and role keys are removed; printer addresses, printer names and label size
     * stay set for the next user.
     */
    fun clearAuth() {
        prefs.edit {
            remove(KEY_TOKEN)
            remove(KEY_USER)
            remove(KEY_DIVISION)
            remove(KEY_IS_ADMIN)
            remove(KEY_CATALOG_STOCK_OPNAME)
        }
    }

    /**
     * A token that is stored but holds only whitespace still counts as logged out.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    fun roleLabel(): String = AppRoles.label(division, isAdmin)

    /**
     * Any one of three grants access: the admin flag, a division equal to "admin" in any case (for
     * example "Admin"), or the stock opname flag. A null division makes the comparison false.
     */
    fun canAccessCatalog(): Boolean {
        return isAdmin ||
            division.equals("admin", ignoreCase = true) ||
            canCatalogStockOpname
    }

    /**
     * A user with division "warehouse" may view the map even without catalog access.
     */
    fun canViewWarehouseMap(): Boolean =
        canAccessCatalog() || division.equals("warehouse", ignoreCase = true)

    companion object {
        // Renaming this opens a different, empty preferences file, so existing sessions and
        // printer settings would no longer be read.
        private const val PREFS_NAME = "katalog_cepat_session_v2"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user_name"
        private const val KEY_DIVISION = "division"
        private const val KEY_IS_ADMIN = "is_admin"
        private const val KEY_CATALOG_STOCK_OPNAME = "catalog_stock_opname"
        private const val KEY_PRINTER = "printer_address"
        private const val KEY_PRINTER_NAME = "printer_name"
        private const val KEY_CARD_PRINTER = "card_printer_address"
        private const val KEY_CARD_PRINTER_NAME = "card_printer_name"
        private const val KEY_D30_LABEL_SIZE = "d30_label_size"
    }
}
