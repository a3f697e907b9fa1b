/*
 * Holds the state of a printer settings screen where the user finds a Bluetooth label printer,
 * picks it and a label size, and sends a test print. The initial state comes from the session
 * store, and each action then writes to one MutableStateFlow that is exposed read-only as state. A
 * device choice and a label size are saved to the store and copied into state, while testPrint
 * reads the saved address back from the store. Device lookups and printing run on the IO
 * dispatcher inside viewModelScope.
 */
package com.calnorel.katalogcepat.ui.printer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calnorel.katalogcepat.data.SessionStore
import com.calnorel.katalogcepat.print.BluetoothPrinterManager
import com.calnorel.katalogcepat.print.D30LabelSize
import com.calnorel.katalogcepat.print.LabelPrinter
import com.calnorel.katalogcepat.print.PairedPrinter
import com.calnorel.katalogcepat.print.PhomemoD30PrinterClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrinterSettingsViewModel(
    private val sessionStore: SessionStore,
    private val printerManager: BluetoothPrinterManager,
    private val d30Printer: PhomemoD30PrinterClient,
    private val labelPrinter: LabelPrinter,
) : ViewModel() {

    /**
     * The session store is read only once, here, so later changes to it made elsewhere are not
     * shown until an action here updates the state.
     */
    private val _state = MutableStateFlow(
        PrinterSettingsUiState(
            selectedAddress = sessionStore.printerAddress,
            selectedName = sessionStore.printerName,
            labelSize = sessionStore.d30LabelSize,
        ),
    )
    val state: StateFlow<PrinterSettingsUiState> = _state.asStateFlow()

    fun refreshDevices() {
        viewModelScope.launch {
            // Clearing errorMessage at the start keeps an earlier failure from staying on screen
            // while the scan runs.
            _state.update { it.copy(isScanning = true, message = "Mencari printer D30…", errorMessage = null) }
            try {
                if (!printerManager.isBluetoothEnabled()) {
                    // Returning early skips both lookups and empties the device list.
                    _state.update { it.copy(devices = emptyList(), isScanning = false, message = null, errorMessage = "Bluetooth masih mati.") }
                    return@launch
                }
                // Perangkat yang sudah dipasangkan dulu, lalu hasil pencarian D30.
                val bonded = withContext(Dispatchers.IO) { printerManager.pairedPrinters() }
                // The scan starts only after the paired lookup finishes.
                val scanned = withContext(Dispatchers.IO) { d30Printer.discoverPrinters(6_500L) }
                // associateBy keeps the last item for each address, so a scanned entry replaces a
                // paired one with the same address. For example, paired "D30" and scanned "d30-x"
                // at one address give one entry, "d30-x". The result is then sorted by lowercased
                // name.
                val devices = (bonded + scanned)
                    .associateBy { it.address }
                    .values
                    .sortedBy { it.name.lowercase() }
                _state.update {
                    it.copy(
                        devices = devices,
                        isScanning = false,
                        message = if (devices.isEmpty()) "Tidak ketemu. Nyalakan D30, dekatkan HP, lalu muat ulang." else "Ditemukan ${devices.size} perangkat.",
                        errorMessage = null,
                    )
                }
            } catch (error: Exception) {
                // A failure in either lookup leaves devices as they were and only ends the scan
                // with an error.
                _state.update { it.copy(isScanning = false, message = null, errorMessage = error.message ?: "Gagal scan printer.") }
            }
        }
    }

    fun selectLabelSize(size: D30LabelSize) {
        // Only the size id is saved, and the state holds that id too.
        sessionStore.d30LabelSize = size.id
        _state.update { it.copy(labelSize = size.id, message = "Ukuran kertas ${size.title} disimpan.", errorMessage = null) }
    }

    fun select(device: PairedPrinter) {
        sessionStore.printerAddress = device.address
        sessionStore.printerName = device.name
        _state.update {
            it.copy(selectedAddress = device.address, selectedName = device.name, message = "Printer D30 disimpan.", errorMessage = null)
        }
    }

    fun testPrint() {
        // The address is read from the store, so a device chosen with select is used right away.
        val address = sessionStore.printerAddress
        // Without an address no coroutine starts and isTesting stays unchanged.
        if (address.isNullOrBlank()) {
            _state.update { it.copy(errorMessage = "Pilih printer dulu.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isTesting = true, message = null, errorMessage = null) }
            try {
                withContext(Dispatchers.IO) { labelPrinter.printTest(address) }
            } catch (error: Exception) {
                _state.update { it.copy(isTesting = false, errorMessage = error.message ?: "Tes gagal.") }
                // Returning here keeps the success message from replacing the error.
                return@launch
            }
            _state.update { it.copy(isTesting = false, message = "Tes cetak dikirim ke D30.") }
        }
    }

    companion object {
        fun factory(
            sessionStore: SessionStore,
            printerManager: BluetoothPrinterManager,
            d30Printer: PhomemoD30PrinterClient,
            labelPrinter: LabelPrinter,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Whatever modelClass is asked for, the factory builds this class and casts it.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PrinterSettingsViewModel(sessionStore, printerManager, d30Printer, labelPrinter) as T
            }
    }
}
