/*
 * Renders an edit form for one product from the state flow of EditProductViewModel and routes
 * every field change, photo pick and button press back to that view model's handlers. Loading is
 * started once when the screen enters composition, and two effects watch state flags: a true saved
 * flag calls onSaved, and a non-null openedSleeveId is consumed and passed to onOpenCreatedSleeve.
 * Sleeve styles that the product lacks can be added inline through AddSleeveForm, which reads the
 * same state snapshot and calls the same view model. The main save button and the sleeve form's
 * buttons each lock while their own save flag is set, and the main button also locks during a
 * sleeve save.
 */
package com.calnorel.katalogcepat.ui.edit

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.ui.catalog.CategoryPickerField
import com.calnorel.katalogcepat.ui.catalog.FourSidePhotoGrid
import com.calnorel.katalogcepat.ui.catalog.FourSidePhotoState

/**
 * Screen entry point; it holds no local state of its own, so everything it shows comes from the
 * collected view model state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditProductScreen(
    viewModel: EditProductViewModel,
    onSaved: () -> Unit,
    onOpenCreatedSleeve: (Long) -> Unit = {},
) {
    // Each emission of the state flow recomposes the screen with the new snapshot, so every read
    // of s below sees the latest values.
    val s by viewModel.state.collectAsState()

    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // Keyed on the flag, so this re-runs whenever saved changes, but onSaved is only called on the
    // run where it is true.
    LaunchedEffect(s.saved) {
        if (s.saved) onSaved()
    }

    // The id is captured before consumeOpenedSleeve is called, so navigation still gets the value
    // even after the view model handles the consume call.
    LaunchedEffect(s.openedSleeveId) {
        s.openedSleeveId?.let { id ->
            viewModel.consumeOpenedSleeve()
            onOpenCreatedSleeve(id)
        }
    }

    // The spinner replaces the form only when nothing has been shown yet. For example, a later
    // load with loading true and a name of "Kemeja" keeps the form on screen.
    if (s.loading && s.name.isBlank()) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
        }
        // Returning early skips composing the form entirely for this pass.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        Text("Edit produk", style = MaterialTheme.typography.titleLarge)

        OutlinedTextField(
            value = s.name,
            onValueChange = viewModel::onName,
            label = { Text("Nama produk") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Category selection and inline creation are delegated to the view model; creatingCategory
        // lets the picker reflect a create in progress.
        CategoryPickerField(
            categories = s.categories,
            selectedId = s.selectedCategoryId,
            creating = s.creatingCategory,
            onSelect = viewModel::onSelectCategory,
            onCreate = viewModel::createCategory,
            modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
            value = s.sku,
            onValueChange = viewModel::onSku,
            label = { Text("SKU induk (manual)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
            value = s.warehouseLocation,
            onValueChange = viewModel::onWarehouseLocation,
            label = { Text("Lokasi gudang (opsional)") },
            placeholder = { Text("Rak A-3 atau kosong") },
            supportingText = { Text("Nanti bisa diedit di sini jika sudah dipindahkan.") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both fields pass raw text straight to the view model, and weight 1f on each splits
            // the row width evenly.
            OutlinedTextField(
                value = s.cogs,
                onValueChange = viewModel::onCogs,
                label = { Text("Modal saat ini (HPP awal, dari gudang)") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = s.priceOffline,
                onValueChange = viewModel::onPrice,
                label = { Text("Harga jual") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }

        Text("Foto 4 sisi (depan, kanan, kiri, belakang)", style = MaterialTheme.typography.titleMedium)
        Text(
            "Ketuk ikon galeri atau kamera. Kosongkan jika tidak ingin mengubah sisi itu.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The grid receives two inputs per side: newly picked photos in FourSidePhotoState and the
        // stored paths in the existing fields.
        FourSidePhotoGrid(
            "Foto produk",
            "Ganti tampak depan, kanan, kiri, atau belakang.",
            picked = FourSidePhotoState(
                depan = s.photoDepan,
                kanan = s.photoSampingKanan,
                kiri = s.photoSampingKiri,
                belakang = s.photoBelakang,
            ),
            onDepan = viewModel::onPhotoDepan,
            onKanan = viewModel::onPhotoSampingKanan,
            onKiri = viewModel::onPhotoSampingKiri,
            onBelakang = viewModel::onPhotoBelakang,
            depanPath = s.existingDepan,
            kananPath = s.existingSampingKanan,
            kiriPath = s.existingSampingKiri,
            belakangPath = s.existingBelakang,
        )

        // The section stays visible while the add form is open even if missingStyles has become
        // empty, because addStyle alone is enough to show it.
        if (s.missingStyles.isNotEmpty() || s.addStyle != null) {
            Text("Model lengan", style = MaterialTheme.typography.titleMedium)
            Text(
                "Kalau lupa saat tambah produk, bisa ditambahkan di sini.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The style buttons and the add form are exclusive: opening a style hides all buttons
            // until addStyle is cleared again.
            if (s.addStyle == null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each button appears only if its exact key string is in missingStyles, so the
                    // keys here must match the ones the view model produces.
                    if ("panjang" in s.missingStyles) {
                        OutlinedButton(onClick = { viewModel.openAddSleeve("panjang") }) {
                            Text("Tambah panjang")
                        }
                    }
                    if ("tiga_perempat" in s.missingStyles) {
                        OutlinedButton(onClick = { viewModel.openAddSleeve("tiga_perempat") }) {
                            Text("Tambah 3/4")
                        }
                    }
                    if ("pendek" in s.missingStyles) {
                        OutlinedButton(onClick = { viewModel.openAddSleeve("pendek") }) {
                            Text("Tambah pendek")
                        }
                    }
                }
            } else {
                AddSleeveForm(
                    viewModel = viewModel,
                    state = s,
                )
            }
        }

        // The sleeve message and the error are independent, so both can show at once.
        s.sleeveMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        s.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Disabled during a product save or a sleeve save, which stops a second save from starting
        // while either is running.
        Button(
            onClick = viewModel::save,
            enabled = !s.saving && !s.addingSleeve,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 28.dp),
        ) {
            Text(if (s.saving) "Menyimpan…" else "Simpan perubahan")
        }
    }
}

/**
 * Inline form for the sleeve style held in addStyle; it has no state of its own and only reads the
 * snapshot passed in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddSleeveForm(
    viewModel: EditProductViewModel,
    state: EditProductUiState,
) {
    // Any value other than the two named keys, including "pendek", is labelled "Pendek".
    val label = when (state.addStyle) {
        "panjang" -> "Panjang"
        "tiga_perempat" -> "3/4"
        else -> "Pendek"
    }
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Tambah lengan $label", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = state.addSku,
            onValueChange = viewModel::onAddSku,
            label = { Text("SKU induk $label") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = state.addCogs,
                onValueChange = viewModel::onAddCogs,
                label = { Text("Modal awal lengan ini") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.addPrice,
                onValueChange = viewModel::onAddPrice,
                label = { Text("Harga jual") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        Text("Ukuran", style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The chips come from sizeOptions. A chip shows as selected when its size is in
            // addSizes, and tapping it asks the view model to toggle that size.
            for (size in state.sizeOptions) {
                val selected = size in state.addSizes
                FilterChip(
                    selected = selected,
                    onClick = { viewModel.toggleAddSize(size) },
                    label = { Text(size) },
                )
            }
        }
        // The launcher is registered during composition, as the activity result API requires. A
        // null uri, which the picker returns when it is closed without a choice, is ignored.
        val pickPhotoLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            if (uri != null) viewModel.onAddPhoto(uri)
        }
        OutlinedButton(
            onClick = {
                pickPhotoLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The button text only shows whether a photo is held in state; it does not preview the
            // image.
            Text(if (state.addPhoto != null) "Foto sudah dipilih" else "Foto (opsional)")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both actions lock while addingSleeve is true, so the form can't be cancelled or
            // submitted twice during a save.
            TextButton(
                onClick = viewModel::cancelAddSleeve,
                enabled = !state.addingSleeve,
            ) { Text("Batal") }
            Button(
                onClick = viewModel::saveSleeve,
                enabled = !state.addingSleeve,
            ) {
                Text(if (state.addingSleeve) "Menyimpan…" else "Simpan lengan $label")
            }
        }
    }
}
