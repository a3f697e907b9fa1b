/*
 * A searchable category picker with an add button. Text typed into the field filters the caller's
 * category list without regard to case. Choosing a menu item reports its id through onSelect and
 * writes its name back into the field. The plus button opens a dialog whose name is passed to
 * onCreate. The caller owns the list, the selection and the creating flag; this composable keeps
 * only UI state: the query, whether the menu is open, whether the dialog is open, and the draft
 * name.
 */
package com.calnorel.katalogcepat.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.data.api.CatalogCategory

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryPickerField(
    categories: List<CatalogCategory>,
    selectedId: Long?,
    creating: Boolean,
    onSelect: (Long) -> Unit,
    onCreate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }
    var newCategoryName by remember { mutableStateOf("") }
    // query is both the filter text and the visible label of the current selection, so it is
    // rewritten when a selection arrives.
    var query by remember { mutableStateOf("") }

    // This is null while selectedId is null or no loaded category has that id, for example before
    // the list has arrived.
    val selected = categories.find { it.id == selectedId }

    // Show the selected category's name in the search field once it is known.
    LaunchedEffect(selectedId, categories) {
        // A missing or empty name leaves the typed text alone. The effect reruns only when
        // selectedId or categories change, so later typing is not overwritten until one of them
        // does.
        val label = selected?.name.orEmpty()
        if (label.isNotEmpty() && query != label) query = label
    }

    // The match uses the trimmed query, so " polo " finds "Polo Motif". A blank query returns the
    // whole list, and a null name is matched as an empty string.
    val filtered = remember(query, categories) {
        val q = query.trim()
        if (q.isEmpty()) categories
        else categories.filter {
            it.name.orEmpty().contains(q, ignoreCase = true)
        }
    }

    // The field and menu are locked while categories are still empty or a creation is in progress.
    val enabled = categories.isNotEmpty() && !creating

    // null drops the placeholder slot entirely, which happens once a selection exists or something
    // has been typed.
    val placeholderText = when {
        categories.isEmpty() -> "Memuat kategori…"
        selected == null && query.isBlank() -> "Ketik atau pilih kategori"
        else -> null
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The menu is shown only when it is wanted, enabled and has rows. An empty filter
            // result hides it while expanded stays true, so a later matching keystroke shows it
            // again without another tap.
            ExposedDropdownMenuBox(
                expanded = expanded && enabled && filtered.isNotEmpty(),
                onExpandedChange = { if (enabled) expanded = it },
                modifier = Modifier.weight(1f),
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        expanded = true
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                        .onFocusChanged { focus ->
                            if (focus.isFocused && enabled) expanded = true
                        },
                    enabled = enabled,
                    readOnly = false,
                    singleLine = true,
                    label = { Text("Kategori") },
                    placeholder = placeholderText?.let { text -> { Text(text) } },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                    },
                )
                ExposedDropdownMenu(
                    expanded = expanded && enabled && filtered.isNotEmpty(),
                    onDismissRequest = { expanded = false },
                ) {
                    // Each row reports its id and then puts its name into the query, which narrows
                    // the filter to names containing that text.
                    filtered.forEach { category ->
                        DropdownMenuItem(
                            text = { Text(category.name.orEmpty()) },
                            onClick = {
                                onSelect(category.id)
                                query = category.name.orEmpty()
                                expanded = false
                            },
                        )
                    }
                }
            }
            // This button is blocked only by creating, not by an empty list. It prefills the draft
            // with the trimmed query, so the "not found" hint below leads straight into creating
            // the typed name.
            IconButton(
                onClick = {
                    newCategoryName = query.trim()
                    showCreateDialog = true
                },
                enabled = !creating,
            ) {
                Icon(Icons.Default.Add, contentDescription = "Tambah kategori")
            }
        }
        Text(
            text = when {
                // The hint appears only when a non-blank query matches nothing, and it quotes the
                // untrimmed query.
                filtered.isEmpty() && query.isNotBlank() ->
                    "Tidak ada kategori «$query». Ketuk + untuk buat baru."
                else -> "Ketik untuk cari kategori. Default: Polo Motif."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    if (showCreateDialog) {
        // Outside taps and back presses are ignored while creating is true, so the dialog cannot
        // be dismissed during a save.
        AlertDialog(
            onDismissRequest = { if (!creating) showCreateDialog = false },
            title = { Text("Tambah kategori") },
            text = {
                OutlinedTextField(
                    value = newCategoryName,
                    onValueChange = { newCategoryName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !creating,
                    singleLine = true,
                    label = { Text("Nama kategori") },
                )
            },
            confirmButton = {
                Button(
                    enabled = !creating &&
                        (newCategoryName.isNotBlank() || query.isNotBlank()),
                    onClick = {
                        val name = newCategoryName.ifBlank { query }
                        onCreate(name)
                        showCreateDialog = false
                        newCategoryName = ""
                    },
                ) { Text(if (creating) "Menyimpan…" else "Simpan") }
            },
            dismissButton = {
                TextButton(
                    enabled = !creating,
                    onClick = { showCreateDialog = false },
                ) { Text("Batal") }
            },
        )
    }
}
