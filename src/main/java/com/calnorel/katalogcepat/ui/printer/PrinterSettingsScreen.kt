package com.calnorel.katalogcepat.ui.printer

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.print.D30LabelSize

/**
 * Printer label D30: cari printer (paired + scan), pilih printer dan ukuran label, tes cetak.
 * Izin Bluetooth runtime diminta saat layar dibuka; pencarian jalan setelah jawabannya.
 */
@Composable
fun PrinterSettingsScreen(
    viewModel: PrinterSettingsViewModel,
    onNavigateUp: () -> Unit,
    isAdmin: Boolean,
) {
    val state by viewModel.state.collectAsState()
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { viewModel.refreshDevices() }
    LaunchedEffect(Unit) { permissionLauncher.launch(bluetoothPermissions()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateUp) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Kembali")
                }
                Column {
                    Text(state.selectedName ?: "Belum ada printer dipilih", style = MaterialTheme.typography.titleMedium)
                    state.selectedAddress?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        item {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::refreshDevices, enabled = !state.isScanning) {
                    Text(if (state.isScanning) "Mencari…" else "Muat ulang")
                }
                Button(onClick = viewModel::testPrint, enabled = !state.isTesting) {
                    Text(if (state.isTesting) "Mencetak…" else "Tes cetak")
                }
            }
        }
        state.message?.let { item { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary) } }
        state.errorMessage?.let { item { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) } }
        item { Text("Ukuran label", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall) }
        items(D30LabelSize.entries) { size ->
            ChoiceRow(
                selected = state.labelSize == size.id,
                enabled = isAdmin,
                title = size.title,
                subtitle = null,
                onClick = { viewModel.selectLabelSize(size) },
            )
        }
        item { Text("Printer", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall) }
        items(state.devices, key = { it.address }) { device ->
            ChoiceRow(
                selected = state.selectedAddress == device.address,
                enabled = isAdmin,
                title = device.name,
                subtitle = device.address,
                onClick = { viewModel.select(device) },
            )
        }
    }
}

@Composable
private fun ChoiceRow(selected: Boolean, enabled: Boolean, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Column(Modifier.padding(start = 8.dp)) {
            Text(title)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

// BluetoothPrinterManager needs CONNECT and the scan needs SCAN from Android 12; older versions
// scan with the location permission.
private fun bluetoothPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
