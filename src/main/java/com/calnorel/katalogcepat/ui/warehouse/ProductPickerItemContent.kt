/*
 * Draws one product row in the picker: a bold name over a muted detail line. The whole row is
 * clickable to pick the product unless a save is running.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.data.api.CatalogProduct

@Composable
internal fun ProductPickerItemContent(
    items: List<CatalogProduct>,
    index: Int,
    saving: Boolean,
    onPick: (CatalogProduct) -> Unit,
) {
    // index must lie within items, or the lookup throws.
    val p: CatalogProduct = items[index]
    // Rebuilt only when the callback or the product changes.
    val onClick = remember(onPick, p) { ProductPickClick(onPick, p) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !saving, onClick = onClick)
            .padding(vertical = 8.dp),
    ) {
        // A null name falls back to a generic label.
        Text(
            text = p.name ?: "Produk",
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        // Keterangan: gaya (huruf awal kapital) · SKU · stok
        val meta = buildString {
            // Null or blank style and SKU are dropped with their separators, and style gets its
            // first letter uppercased. For example, style "rak", SKU "A1" and stock 3 give "Rak ·
            // A1 · stok 3".
            p.style?.takeIf { !it.isBlank() }?.let { style ->
                append(style.replaceFirstChar { it.uppercase() })
                append(" \u00b7 ")
            }
            p.sku?.takeIf { !it.isBlank() }?.let { sku ->
                append(sku)
                append(" \u00b7 ")
            }
            // Stock is appended unconditionally, so the line is never empty.
            append("stok " + p.stock.toInt())
        }
        Text(
            text = meta,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
