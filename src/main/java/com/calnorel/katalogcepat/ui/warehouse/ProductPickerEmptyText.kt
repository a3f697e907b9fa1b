/*
 * Shows the picker's empty-list message in small muted text. It picks one wording for a blank
 * query and another for a non-blank one. A query of only spaces counts as blank.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ProductPickerEmptyText(query: String): Unit {
    Text(
        text = if (query.isBlank()) {
            "Tidak ada produk yang tersedia. Yang sudah masuk rak tidak ditampilkan."
        } else {
            "Tidak ada produk cocok, atau produk itu sudah ada di rak lain."
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
