/*
 * Renders the form for creating a product from CreateProductViewModel's state and sends every edit
 * back to the view model through method references, so apart from scroll position the composables
 * in this file keep no state of their own. CreateProductScreen collects the state, calls onSaved
 * when the saved flag turns true, and either places the form directly in the caller's layout or
 * wraps it in a Scaffold with a back button. CreateProductForm lays out the shared fields and the
 * three sleeve-style chips. It then shows either one SingleStyleForm or one StyleBlock per
 * selected style, followed by the error text and the save button. SizeChips and FourSidePhotoGrid
 * are reused by both form variants.
 */
package com.calnorel.katalogcepat.ui.create

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import com.calnorel.katalogcepat.ui.detail.ProductDetailBackButton

/**
 * Bikin produk baru — satu layar, semua field dalam satu daftar panjang yang bisa
 * di-scroll. Kalau `embedded`, form ditampilkan tanpa Scaffold/top bar.
 *
 * Kalau ada model lengan yang dicentang (Pendek / 3/4 / Panjang), masing-masing
 * punya blok form sendiri (SKU induk, HPP, harga, ukuran, foto 4 sisi).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateProductScreen(
    viewModel: CreateProductViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    embedded: Boolean = false,
) {
    // Every emission of the view model's state triggers recomposition, and vmState is the single
    // snapshot that every child below reads from.
    val vmState by viewModel.state.collectAsState()
    // The effect is keyed on the saved boolean, so it reruns only when the flag changes value. If
    // the state already has saved = true on first composition, onSaved fires right away. A later
    // save reports again only after saved has gone back to false in between.
    LaunchedEffect(vmState.saved) { if (vmState.saved) onSaved() }

    // In embedded mode no Scaffold insets or top bar are applied, so the caller has to supply its
    // own bar and padding.
    if (embedded) {
        CreateProductForm(viewModel, vmState)
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Bikin produk baru") },
                    navigationIcon = { ProductDetailBackButton(onBack) },
                )
            },
        ) { inner ->
            Column(modifier = Modifier.padding(inner)) {
                // The Column applies the Scaffold's inner padding so that the form starts below
                // the top bar instead of under it.
                CreateProductForm(viewModel, vmState)
            }
        }
    }
}

/**
 * All field values come from vmState and every change goes straight to the view model, so what is
 * on screen always mirrors the view model's state.
 */
@Composable
private fun CreateProductForm(
    viewModel: CreateProductViewModel,
    vmState: CreateProductUiState,
) {
    // Because of verticalScroll, children are measured with unbounded height. A child that fills
    // the maximum height or nests its own vertical scroll, such as a LazyColumn, cannot be
    // measured here.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Together with the 12dp spacedBy this adds a small gap above the first field.
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = vmState.name,
            onValueChange = viewModel::onName,
            label = { Text("Nama produk") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The category list, the current selection and the creating flag are all read from
        // vmState, while choosing and creating a category are handled by the view model.
        CategoryPickerField(
            categories = vmState.categories,
            selectedId = vmState.selectedCategoryId,
            creating = vmState.creatingCategory,
            onSelect = viewModel::onSelectCategory,
            onCreate = viewModel::createCategory,
            modifier = Modifier.fillMaxWidth(),
        )
        // This is a free-text field, and the label marks it as optional. Nothing here validates
        // its format.
        OutlinedTextField(
            value = vmState.warehouseLocation,
            onValueChange = viewModel::onWarehouseLocation,
            label = { Text("Lokasi gudang (opsional, contoh: A1-04)") },
            placeholder = { Text("para owner modal) — bukan stage gudang") },
            supportingText = { Text("Ini bukan stage gudang select/shot di Settings") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Text("Model lengan", style = MaterialTheme.typography.labelLarge)
        Text(
            "Klik yang dibutuhkan — boleh Pendek, 3/4, dan/atau Panjang.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The three chips toggle independently, so any combination can be selected, including
        // none. Which form shows below depends on the derived usesLengthStyles flag in the state
        // rather than on these chips directly.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = vmState.hasPendek,
                onClick = viewModel::togglePendek,
                label = { Text("Pendek") },
            )
            FilterChip(
                selected = vmState.hasTigaPerempat,
                onClick = viewModel::toggleTigaPerempat,
                label = { Text("3/4") },
            )
            FilterChip(
                selected = vmState.hasPanjang,
                onClick = viewModel::togglePanjang,
                label = { Text("Panjang") },
            )
        }

        // This is the non-style path, bound to the top-level sku, cogs, priceOffline, sizes and
        // four photo fields. The FourSidePhotoState is rebuilt from those four separate fields on
        // every recomposition.
        if (!vmState.usesLengthStyles) SingleStyleForm(
            sku = vmState.sku,
            cogs = vmState.cogs,
            price = vmState.priceOffline,
            sizes = vmState.sizes,
            sizeOptions = vmState.sizeOptions,
            photos = FourSidePhotoState(
                vmState.photoDepan,
                vmState.photoKanan,
                vmState.photoKiri,
                vmState.photoBelakang,
            ),
            onSku = viewModel::onSku,
            onCogs = viewModel::onCogs,
            onPrice = viewModel::onPrice,
            onToggleSize = viewModel::toggleSize,
            onPhotoDepan = viewModel::onPhotoDepan,
            onPhotoKanan = viewModel::onPhotoKanan,
            onPhotoKiri = viewModel::onPhotoKiri,
            onPhotoBelakang = viewModel::onPhotoBelakang,
        )

        // Each style block is controlled by its own flag, so selecting Pendek and Panjang shows
        // two blocks. Each block has its own StyleFormState and its own callbacks, but all of them
        // share sizeOptions.
        if (vmState.hasPendek) StyleBlock(
            title = "Pendek",
            state = vmState.pendek,
            sizeOptions = vmState.sizeOptions,
            onSku = viewModel::onPendekSku,
            onCogs = viewModel::onPendekCogs,
            onPrice = viewModel::onPendekPrice,
            onToggleSize = viewModel::togglePendekSize,
            onPhotoDepan = viewModel::onPendekPhotoDepan,
            onPhotoKanan = viewModel::onPendekPhotoKanan,
            onPhotoKiri = viewModel::onPendekPhotoKiri,
            onPhotoBelakang = viewModel::onPendekPhotoBelakang,
        )
        if (vmState.hasTigaPerempat) StyleBlock(
            title = "3/4 (setengah panjang)",
            state = vmState.tigaPerempat,
            sizeOptions = vmState.sizeOptions,
            onSku = viewModel::onTigaPerempatSku,
            onCogs = viewModel::onTigaPerempatCogs,
            onPrice = viewModel::onTigaPerempatPrice,
            onToggleSize = viewModel::toggleTigaPerempatSize,
            onPhotoDepan = viewModel::onTigaPerempatPhotoDepan,
            onPhotoKanan = viewModel::onTigaPerempatPhotoKanan,
            onPhotoKiri = viewModel::onTigaPerempatPhotoKiri,
            onPhotoBelakang = viewModel::onTigaPerempatPhotoBelakang,
        )
        if (vmState.hasPanjang) StyleBlock(
            title = "Panjang",
            state = vmState.panjang,
            sizeOptions = vmState.sizeOptions,
            onSku = viewModel::onPanjangSku,
            onCogs = viewModel::onPanjangCogs,
            onPrice = viewModel::onPanjangPrice,
            onToggleSize = viewModel::togglePanjangSize,
            onPhotoDepan = viewModel::onPanjangPhotoDepan,
            onPhotoKanan = viewModel::onPanjangPhotoKanan,
            onPhotoKiri = viewModel::onPanjangPhotoKiri,
            onPhotoBelakang = viewModel::onPanjangPhotoBelakang,
        )

        // A non-null error is shown just above the save button.
        vmState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // The button is disabled while saving, which prevents a second tap from starting another
        // save. The save result is not returned here; it arrives through the saved flag and the
        // LaunchedEffect above.
        Button(
            onClick = viewModel::save,
            enabled = !vmState.saving,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 28.dp),
        ) {
            // The label follows the same saving flag that controls enabled.
            Text(if (vmState.saving) "Menyimpan…" else "Simpan produk")
        }
    }
}

/** Form tunggal (tanpa model lengan): SKU, HPP/harga, ukuran, foto. */
@Composable
private fun SingleStyleForm(
    sku: String,
    cogs: String,
    price: String,
    sizes: Set<String>,
    sizeOptions: List<String>,
    photos: FourSidePhotoState,
    onSku: (String) -> Unit,
    onCogs: (String) -> Unit,
    onPrice: (String) -> Unit,
    onToggleSize: (String) -> Unit,
    onPhotoDepan: (Uri?) -> Unit,
    onPhotoKanan: (Uri?) -> Unit,
    onPhotoKiri: (Uri?) -> Unit,
    onPhotoBelakang: (Uri?) -> Unit,
) {
    // There is no wrapper around these children, so they are placed directly in
    // CreateProductForm's Column and use its 12dp spacing.
    OutlinedTextField(
        value = sku,
        onValueChange = onSku,
        label = { Text("SKU induk") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The cost (HPP) and price fields each get weight(1f), which splits the row width equally
    // between them.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth(),
    ) {
        OutlinedTextField(
            value = cogs,
            onValueChange = onCogs,
            label = { Text("HPP (Rp)") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        OutlinedTextField(
            value = price,
            onValueChange = onPrice,
            label = { Text("Harga (Rp)") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
    }
    // This is only hint text. Nothing in this file calculates the surcharge for sizes above XL.
    Text(
        "Di atas XL otomatis +Rp 10.000 per tingkat.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The chips show which sizes are in the sizes set, and a tap toggles that size through the
    // view model.
    SizeChips(sizeOptions, sizes, onToggleSize)
    // The photo callbacks take Uri?, so the view model handlers have to accept null as well as a
    // picked image.
    FourSidePhotoGrid(
        picked = photos,
        onDepan = onPhotoDepan,
        onKanan = onPhotoKanan,
        onKiri = onPhotoKiri,
        onBelakang = onPhotoBelakang,
    )
}

/** Satu blok form per model lengan (Pendek/3/4/Panjang) — struktur sama, SKU/HPP/harga sendiri. */
@Composable
private fun StyleBlock(
    title: String,
    state: StyleFormState,
    sizeOptions: List<String>,
    onSku: (String) -> Unit,
    onCogs: (String) -> Unit,
    onPrice: (String) -> Unit,
    onToggleSize: (String) -> Unit,
    onPhotoDepan: (Uri?) -> Unit,
    onPhotoKanan: (Uri?) -> Unit,
    onPhotoKiri: (Uri?) -> Unit,
    onPhotoBelakang: (Uri?) -> Unit,
) {
    // The border is applied before the padding, so the outline surrounds the 12dp inner padding
    // and separates each style's block visually.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(12.dp),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The title is built into the label, for example "SKU induk Pendek", so that fields in
        // different blocks can be told apart.
        OutlinedTextField(
            value = state.sku,
            onValueChange = onSku,
            label = { Text("SKU induk $title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // As in the single form, weight(1f) on both fields gives cost and price equal widths.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            OutlinedTextField(
                value = state.cogs,
                onValueChange = onCogs,
                label = { Text("HPP (Rp)") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.price,
                onValueChange = onPrice,
                label = { Text("Harga (Rp)") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            "Di atas XL otomatis +Rp 10.000 per tingkat.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The size selection here comes from this style's own state.sizes, so each style keeps its
        // own set of sizes.
        SizeChips(sizeOptions, state.sizes, onToggleSize)
        // This block builds its FourSidePhotoState from the style's four photo fields and passes a
        // per-style grid title, for example "Foto 4 sisi Panjang".
        FourSidePhotoGrid(
            picked = FourSidePhotoState(
                state.photoDepan,
                state.photoKanan,
                state.photoKiri,
                state.photoBelakang,
            ),
            onDepan = onPhotoDepan,
            onKanan = onPhotoKanan,
            onKiri = onPhotoKiri,
            onBelakang = onPhotoBelakang,
            title = "Foto 4 sisi $title",
        )
    }
}

/** Pilihan ukuran sebagai chip; FlowRow supaya chip pindah ke baris berikutnya kalau tidak muat. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SizeChips(
    options: List<String>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
) {
    // The label and the FlowRow are emitted as siblings into the caller's layout rather than
    // inside a wrapper of their own.
    Text("Ukuran", style = MaterialTheme.typography.labelLarge)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Chips keep the order of options. A chip is selected when its string is in the selected
        // set, so a size that is selected but missing from options shows no chip. Tapping "XL",
        // for example, calls onToggle("XL").
        options.forEach { size ->
            FilterChip(
                selected = size in selected,
                onClick = { onToggle(size) },
                label = { Text(size) },
            )
        }
    }
}
