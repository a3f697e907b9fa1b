package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.data.api.WarehouseMapSummaryDto

/** Pilih map gudang; tambah, ganti nama dan hapus hanya untuk yang boleh mengedit. */
@Composable
internal fun WarehouseSwitcher(
    maps: List<WarehouseMapSummaryDto>,
    current: Long?,
    canEdit: Boolean,
    enabled: Boolean,
    onSwitch: (Long) -> Unit,
    onAdd: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val currentMap = maps.firstOrNull { it.id == current }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Box(Modifier.weight(1f)) {
            TextButton(onClick = { open = true }, enabled = enabled && maps.isNotEmpty()) {
                Text(
                    text = currentMap?.name ?: if (maps.isEmpty()) "Belum ada map gudang" else "Pilih map",
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(Icons.Default.ArrowDropDown, contentDescription = "Pilih map", tint = Color.White)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                maps.forEach { item ->
                    DropdownMenuItem(
                        text = { Text("${item.name} · ${item.rackCount} rak") },
                        onClick = {
                            open = false
                            onSwitch(item.id)
                        },
                    )
                }
            }
        }
        if (canEdit) {
            IconButton(onClick = onAdd, enabled = enabled) {
                Icon(Icons.Default.Add, contentDescription = "Tambah map", tint = Color.White)
            }
            IconButton(onClick = onRename, enabled = enabled && currentMap != null) {
                Icon(Icons.Default.Edit, contentDescription = "Ubah map", tint = Color.White)
            }
            IconButton(onClick = onDelete, enabled = enabled && currentMap != null) {
                Icon(Icons.Default.Delete, contentDescription = "Hapus map", tint = Color.White)
            }
        }
    }
}
