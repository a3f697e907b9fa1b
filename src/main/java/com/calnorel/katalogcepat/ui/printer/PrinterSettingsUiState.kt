package com.calnorel.katalogcepat.ui.printer

import com.calnorel.katalogcepat.print.PairedPrinter

/** [labelSize] is a D30LabelSize id, as stored in SessionStore. */
data class PrinterSettingsUiState(
    val devices: List<PairedPrinter> = emptyList(),
    val selectedAddress: String? = null,
    val selectedName: String? = null,
    val labelSize: String,
    val isScanning: Boolean = false,
    val isTesting: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null,
)
