/*
 * Builds the top control area of the warehouse map screen: a back or finish-rack button, a
 * warehouse switcher, a search field with a QR scan button, and a one-line hint. Everything shown
 * is read from the passed-in state, selection and highlight set. Each user action is forwarded to
 * a view model method. The one exception is the scan button, which only sets showScanner to true.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.data.api.WarehouseMapDto
import com.calnorel.katalogcepat.data.api.WarehouseRackDto

/**
 * The map may be null, in which case the switcher receives a null current id. The highlighted and
 * selected values are taken as given rather than recomputed from state here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WarehouseMapScreenContent(
    map: WarehouseMapDto?,
    canEdit: Boolean,
    viewModel: WarehouseMapViewModel,
    highlighted: Set<Long>,
    selected: WarehouseRackDto?,
    readOnly: Boolean,
    onBack: (() -> Unit)?,
    state: State<WarehouseMapUiState>,
    showScanner: MutableState<Boolean>,
) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A selected rack takes precedence, so the button clears the selection by calling
                // select(null) instead of leaving the screen. With no selection and no onBack, the
                // row stays empty.
                if (selected != null) {
                    TextButton(onClick = { viewModel.select(null) }) { Text("Selesai rak") }
                } else if (onBack != null) {
                    TextButton(onClick = onBack) { Text("Kembali") }
                }
            }

            // The switcher is disabled whenever state.saving is true, which blocks switching,
            // adding, renaming and deleting maps until the save finishes.
            WarehouseSwitcher(
                maps = state.value.maps,
                current = map?.id,
                canEdit = canEdit,
                enabled = !state.value.saving,
                onSwitch = viewModel::selectMap,
                onAdd = viewModel::openNewMap,
                onRename = viewModel::openEditMap,
                onDelete = viewModel::askDeleteMap
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field holds no text of its own. It shows state.searchQuery, and each edit
                // goes through updateSearch, so the text only changes once the view model updates
                // that query.
                OutlinedTextField(
                    value = state.value.searchQuery,
                    onValueChange = viewModel::updateSearch,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text("Cari produk / rak…") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedLabelColor = Color(0xFF94A3B8),
                        unfocusedLabelColor = Color(0xFF94A3B8)
                    )
                )
                // Only the shared flag is flipped here, and whatever observes showScanner decides
                // what to show.
                IconButton(onClick = { showScanner.value = true }) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan QR")
                }
            }

            // The first matching branch wins, so search feedback overrides the editing and
            // read-only hints. For example, query "A1" with 3 highlighted racks gives "3 rak
            // ditemukan…" even while editing a selected rack. With 0 highlighted racks it gives
            // the no-match text. A query of only spaces counts as no search.
            val hint = when {
                state.value.searchQuery.isNotBlank() && highlighted.isEmpty() ->
                    "Tidak ada rak/produk yang cocok."
                state.value.searchQuery.isNotBlank() ->
                    "${highlighted.size} rak ditemukan · tap kartu untuk lihat isi"
                canEdit && selected != null ->
                    "Geser rak pakai tombol panah · cubit zoom denah"
                readOnly ->
                    "Tap rak untuk lihat isi · cari atau scan QR produk"
                else ->
                    "1 jari geser denah · cubit zoom · tap rak atau scan QR"
            }
            Text(
                text = hint,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                color = Color(0xFF94A3B8),
                style = MaterialTheme.typography.labelSmall
            )
        }
}
