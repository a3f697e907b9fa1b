/*
 * Draws a print icon button that calls onOpenPrinter on each tap; as a RowScope extension it can
 * only be placed inside a Row.
 */
package com.calnorel.katalogcepat.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProductDetailPrinterButton(onOpenPrinter: () -> Unit) {
    IconButton(onClick = onOpenPrinter) { Icon(Icons.Default.Print, contentDescription = "Hasil Rekap") }
}
