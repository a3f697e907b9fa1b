/*
 * Builds the shared objects once from the application context and wires them together:
 * SessionStore feeds ApiClient and AuthRepository, each repository gets its own ApiClient sub-API,
 * and LabelPrinter wraps the D30 client.
 */
package com.calnorel.katalogcepat

import android.content.Context
import com.calnorel.katalogcepat.data.AuthRepository
import com.calnorel.katalogcepat.data.CatalogRepository
import com.calnorel.katalogcepat.data.SessionStore
import com.calnorel.katalogcepat.data.WarehouseMapRepository
import com.calnorel.katalogcepat.data.api.ApiClient
import com.calnorel.katalogcepat.print.BluetoothPrinterManager
import com.calnorel.katalogcepat.print.D30LabelSize
import com.calnorel.katalogcepat.print.LabelPrinter
import com.calnorel.katalogcepat.print.PhomemoD30PrinterClient

class AppContainer(context: Context) {
    private val appContext = context.applicationContext
    val sessionStore = SessionStore(appContext)
    private val apiClient = ApiClient(sessionStore)
    val authRepository = AuthRepository(apiClient.authApi, sessionStore)
    val catalogRepository = CatalogRepository(apiClient.catalogApi, appContext)
    val warehouseMapRepository = WarehouseMapRepository(apiClient.warehouseMapApi)
    val printerManager = BluetoothPrinterManager(appContext)
    val d30Printer = PhomemoD30PrinterClient(appContext)
    /**
     * The label size is passed as a lambda rather than a value, so it is read from sessionStore
     * when LabelPrinter invokes it instead of being fixed at construction.
     */
    val labelPrinter = LabelPrinter(d30Printer, { D30LabelSize.fromId(sessionStore.d30LabelSize) })
}
