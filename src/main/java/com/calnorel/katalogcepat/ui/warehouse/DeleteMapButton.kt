/*
 * Shows a text button that calls confirmDeleteMap on the view model, and disables it while the
 * state reports saving.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun DeleteMapButton(viewModel: WarehouseMapViewModel, state: State<WarehouseMapUiState>) {
    // Remembered per viewModel, so recompositions reuse one callable.
    val onConfirm = remember(viewModel) { ConfirmDeleteMapFunction(viewModel) }
    TextButton(
        onClick = { onConfirm() },
        enabled = !state.value.saving,
    ) {
        Text("Hapus")
    }
}
