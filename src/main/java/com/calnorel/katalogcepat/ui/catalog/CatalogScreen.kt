package com.calnorel.katalogcepat.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calnorel.katalogcepat.data.MediaUrls
import com.calnorel.katalogcepat.data.api.CatalogProduct
import java.text.NumberFormat
import java.util.Locale

/**
 * Product list with a search field. The list is fetched again each time the screen is shown, so a
 * product created, changed or deleted elsewhere shows up on return. Admins also see the price.
 */
@Composable
fun CatalogScreen(
    vm: CatalogViewModel,
    onOpenItem: (Long) -> Unit,
    isAdmin: Boolean,
) {
    val state by vm.state.collectAsState()
    LaunchedEffect(Unit) { vm.search() }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = state.query,
            onValueChange = vm::onQuery,
            label = { Text("Cari nama / SKU") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
        if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
        if (!state.loading && state.error == null && state.products.isEmpty()) {
            Text(
                "Tidak ada produk.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(state.products, key = { it.id }) { product ->
                CatalogProductRow(product, isAdmin, onClick = { onOpenItem(product.id) })
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun CatalogProductRow(product: CatalogProduct, isAdmin: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val shape = RoundedCornerShape(8.dp)
        Box(
            modifier = Modifier.size(56.dp).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            val url = MediaUrls.absolute(product.imageUrl)
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = product.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(product.name ?: "Produk", fontWeight = FontWeight.SemiBold)
            // SKU, stock and, for admins, the price on one line, e.g. "KPH · stok 31 · Rp 60.000".
            Text(
                buildString {
                    product.sku?.takeIf { it.isNotBlank() }?.let { append(it).append(" \u00b7 ") }
                    append("stok ${formatQty(product.stock)}")
                    if (isAdmin) append(" \u00b7 ${priceFormat.format(product.priceOffline)}")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

private val priceFormat = NumberFormat.getCurrencyInstance(Locale("id", "ID")).apply { maximumFractionDigits = 0 }

// Whole numbers show without decimals: 5.0 gives "5", 2.5 gives "2.5".
private fun formatQty(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
