/*
 * Chooses the Wi‑Fi API toggle label: the hide text when showApi is true, otherwise the show text.
 */
package com.calnorel.katalogcepat.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.WifiApiButtonText(showApi: Boolean) {
    Text(if (showApi) "Sembunyikan Wi\u2011Fi API" else "Wi\u2011Fi API (hanya jika sudah diaktifkan di PC)")
}
