/*
 * Shows one catalog product in detail and lets the user edit it, delete it, count its stock and
 * print its labels, all driven by the state of ProductDetailViewModel. ProductDetailScreen
 * collects that state, asks the view model to load once, and calls onDeleted when the state
 * reports the deletion. ProductDetailBody draws the content and sends every edit and action back
 * to the view model. Only short-lived UI choices stay local: the delete dialog, the zoomed image
 * and the selected photo. viewSlots turns the product's photos into the gallery slots that
 * ProductImageGallery draws, and formatStock prints stock counts.
 */
package com.calnorel.katalogcepat.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calnorel.katalogcepat.data.MediaUrls
import com.calnorel.katalogcepat.data.api.CatalogImageView
import com.calnorel.katalogcepat.data.api.CatalogProduct
import com.calnorel.katalogcepat.data.api.CatalogVariant
import java.text.NumberFormat
import java.util.Locale

/**
 * Entry composable with two layouts. With wide set, it draws the body directly with no Scaffold or
 * back arrow, and the printer button moves into the body's action row. Otherwise a TopAppBar holds
 * the back and printer icons, and the body is told not to repeat the printer button. In both
 * layouts the same priceFormat and state are passed down.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(
    viewModel: ProductDetailViewModel,
    onBack: () -> Unit,
    onOpenPrinter: () -> Unit,
    onEdit: (Long) -> Unit,
    onDeleted: () -> Unit,
    wide: Boolean = false,
) {
    // Every new state from the view model recomposes the whole screen, so the loading, saving,
    // printing, message and error fields shown below always reflect the latest state.
    val state by viewModel.state.collectAsState()
    // Indonesian-locale currency format with fraction digits capped at zero, so a price such as
    // 150000.0 prints as whole rupiah with no decimal part.
    val priceFormat = NumberFormat.getCurrencyInstance(Locale("id", "ID")).apply {
        maximumFractionDigits = 0
    }

    // The Unit key makes load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // This effect also runs on first composition while deleted is still false, so the check keeps
    // onDeleted from firing until the view model sets deleted to true.
    LaunchedEffect(state.deleted) {
        if (state.deleted) onDeleted()
    }

    if (wide) {
        ProductDetailBody(
            viewModel = viewModel,
            state = state,
            format = priceFormat,
            onOpenPrinter = onOpenPrinter,
            onEdit = onEdit,
            showPrinterButton = true,
        )
        // Wide mode stops here so the Scaffold below is never built.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Kembali")
                    }
                },
                actions = {
                    IconButton(onClick = onOpenPrinter) {
                        Icon(Icons.Default.Print, contentDescription = "Cari printer")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // showPrinterButton is false because the top bar already has a printer icon.
            ProductDetailBody(
                viewModel = viewModel,
                state = state,
                format = priceFormat,
                onOpenPrinter = onOpenPrinter,
                onEdit = onEdit,
                showPrinterButton = false,
            )
        }
    }
}

@Composable
private fun ProductDetailBody(
    viewModel: ProductDetailViewModel,
    state: ProductDetailUiState,
    format: NumberFormat,
    onOpenPrinter: () -> Unit,
    onEdit: (Long) -> Unit,
    showPrinterButton: Boolean,
) {
    // Both values are remembered only while this body stays in composition, so the delete dialog
    // and the zoom view close if the body leaves and comes back.
    var confirmDelete by remember { mutableStateOf(false) }
    var zoomUrl by remember { mutableStateOf<String?>(null) }

    // The spinner is shown only on the first load. A reload that happens while a product is
    // already shown keeps the old content on screen.
    if (state.loading && state.product == null) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
        }
        return
    }

    val product = state.product
    // Reached when loading has finished without a product. The view model's error text is shown if
    // it has one, otherwise a fixed not-found message.
    if (product == null) {
        Text(
            state.error ?: "Produk tidak ditemukan.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }

    val title = product.name ?: "(Tanpa nama)"
    val code = product.sku ?: "-"
    val location = product.warehouseLocation
    val variants = product.variants.orEmpty()

    // Keyed on the product object, so the slot list is rebuilt whenever the view model publishes a
    // product that is not equal to the current one.
    val viewSlots = remember(product) {
        viewSlots(product.views, product.imageUrl)
    }
    // Keyed on product.id, so a refresh of the same product keeps the chosen photo, while a
    // different product resets it. The start index is the first slot that has a URL, and -1
    // becomes 0; slots [null, url, null, null] start at 1.
    var selectedSlot by remember(product.id) {
        mutableIntStateOf(viewSlots.indexOfFirst { it.url != null }.coerceAtLeast(0))
    }
    // Image sent with the warehouse card. It uses the selected slot's URL first, then any slot
    // that has a URL, then the product's main image. getOrNull also covers a selection left out of
    // range after the slot list shrinks.
    val activeImageUrl = viewSlots.getOrNull(selectedSlot)?.url
        ?: viewSlots.firstOrNull { it.url != null }?.url
        ?: MediaUrls.absolute(product.imageUrl)
    val context = LocalContext.current

    // Builds (size, sku) pairs for the warehouse card, both trimmed, and drops variants whose SKU
    // is blank. A variant with size " M " and SKU "ABC-M" gives ("M", "ABC-M"), and a null size
    // becomes "".
    val warehouseVariants = remember(product) {
        variants.mapNotNull { v ->
            val size = v.size?.trim().orEmpty()
            val sku = v.sku?.trim().orEmpty()
            if (sku.isBlank()) null else size to sku
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the wide layout shows this button, because the narrow layout already has a
            // printer icon in its top bar.
            if (showPrinterButton) {
                IconButton(onClick = onOpenPrinter) {
                    Icon(Icons.Default.Print, contentDescription = "Pilih printer")
                }
            }
            // Edit only passes the product id outward. Navigating to the editor is left to the
            // caller.
            IconButton(onClick = { onEdit(product.id) }) {
                Icon(Icons.Default.Edit, contentDescription = "Edit produk")
            }
            IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Default.Delete, contentDescription = "Hapus produk")
            }
        }

        ProductImageGallery(
            slots = viewSlots,
            selectedIndex = selectedSlot,
            onSelect = { selectedSlot = it },
            onZoom = { zoomUrl = it },
        )

        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text("SKU: $code", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            "Rak: ${location?.takeIf { it.isNotBlank() } ?: "Belum diisi"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Harga: ${format.format(product.priceOffline)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Stok sistem: ${formatStock(product.stock)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(16.dp))

        // The view model's state decides whether stock opname is shown at all. When it is hidden,
        // the print buttons follow the stock lines directly.
        if (state.canStockOpname) {
            // Only variants with a positive id get their own count field. If none qualify, the
            // form falls back to one field for the whole product.
            val varRows = variants.filter { it.id > 0L }
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Stock opname", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (varRows.isEmpty()) "Isi stok fisik hasil hitung (produk tanpa ukuran)."
                    else "Isi stok fisik per ukuran. Total dihitung otomatis.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (varRows.isNotEmpty()) {
                    varRows.forEach { v ->
                        val label = v.size?.ifBlank { "Ukuran" } ?: "Ukuran"
                        // Each field reads its text from sizePhysicalQty under the variant id, and
                        // an empty string is shown until the user types. The total below comes
                        // from state.physicalTotal and is not added up here.
                        OutlinedTextField(
                            value = state.sizePhysicalQty[v.id].orEmpty(),
                            onValueChange = { viewModel.onSizePhysicalQty(v.id, it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("$label · sistem ${formatStock(v.stock)}") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                    }
                    Text(
                        "Total fisik: ${formatStock(state.physicalTotal)}",
                        style = MaterialTheme.typography.titleSmall,
                    )
                } else {
                    // Single count field for a product without usable variants. Its text lives in
                    // state.physicalQty.
                    OutlinedTextField(
                        value = state.physicalQty,
                        onValueChange = viewModel::onPhysicalQty,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Stok fisik") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
                OutlinedTextField(
                    value = state.opnameReason,
                    onValueChange = viewModel::onOpnameReason,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Alasan") },
                    singleLine = true,
                )
                // Disabled while a save or a print is running, so only one such request is started
                // from this screen at a time.
                Button(
                    onClick = { viewModel.saveStockOpname() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.savingOpname && !state.printing,
                ) {
                    Text(if (state.savingOpname) "Menyimpan…" else "Simpan stock opname")
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Prints the product-level SKU (or "-" when missing) and the offline price, and is
            // disabled during any print.
            Button(
                modifier = Modifier.weight(1f),
                onClick = { viewModel.printSku(title, code, product.priceOffline) },
                enabled = !state.printing,
            ) {
                Text("Cetak SKU & harga")
            }
            // The card gets the Android context, the shelf location (which may be null), the image
            // chosen above and the non-blank-SKU variant pairs. The image follows whichever
            // thumbnail is selected at the moment of tapping.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = {
                    viewModel.printWarehouseCard(
                        context,
                        title,
                        code,
                        location,
                        activeImageUrl,
                        warehouseVariants,
                    )
                },
                enabled = !state.printing,
            ) {
                Text("Cetak kartu gudang")
            }
        }
        Text(
            "Kartu gudang = A4. SKU/QR = label D30 (ukuran pita di menu Printer).",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // Message and error are independent, so both lines can appear together.
        state.message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        state.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Lists every variant, including ones without a positive id that the opname form leaves
        // out.
        if (variants.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("Ukuran / varian", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Each variant prints under the label "title size", trimmed, so title "Kaos" with size
            // "L" gives "Kaos L", and a null size leaves only the title. A variant with no SKU
            // prints the product's code.
            variants.forEach { variant ->
                VariantBlock(
                    variant = variant,
                    price = format.format(variant.priceOffline),
                    printing = state.printing,
                    onPrint = {
                        val label = "$title ${variant.size.orEmpty()}".trim()
                        viewModel.printSku(label, variant.sku ?: code, variant.priceOffline)
                    },
                )
                Spacer(Modifier.height(12.dp))
            }
        }
    }

    // The dialog closes itself before calling delete. Leaving the screen happens later, through
    // the deleted effect in ProductDetailScreen.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Hapus produk?") },
            text = { Text("\"$title\" akan dihapus permanen beserta fotonya.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        viewModel.delete()
                    },
                ) { Text("Hapus") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Batal") }
            },
        )
    }

    // The dialog stays open as long as zoomUrl is non-null. Every way of dismissing it clears the
    // value.
    zoomUrl?.let { url ->
        ZoomImageDialog(url = url, onDismiss = { zoomUrl = null })
    }
}

/**
 * With no views, four fixed labels are returned, and only the first carries the product's main
 * image. Otherwise there is one slot per view in the given order, labelled by label, then zone,
 * then "Foto", with a URL that may be null. A single view labelled "Depan" therefore gives just
 * one thumbnail.
 */
private fun viewSlots(views: List<CatalogImageView>?, fallbackImage: String?): List<ViewSlot> {
    val defaults = listOf("Depan", "Samping kiri", "Samping kanan", "Belakang")
    if (views.isNullOrEmpty()) {
        val main = MediaUrls.absolute(fallbackImage)
        return defaults.mapIndexed { i, label ->
            ViewSlot(label = label, url = if (i == 0) main else null)
        }
    }
    return views.map { v ->
        ViewSlot(
            label = (v.label ?: v.zone ?: "Foto"),
            url = MediaUrls.absolute(v.imageUrl),
        )
    }
}

/**
 * Draws the selected slot as a large square, with a row of equal-size thumbnails under it for
 * choosing between slots.
 */
@Composable
private fun ProductImageGallery(
    slots: List<ViewSlot>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onZoom: (String) -> Unit,
) {
    val active = slots.getOrNull(selectedIndex)
    val mainUrl = active?.url
    val mainShape = RoundedCornerShape(14.dp)
    // A width of 600dp or more counts as wide. There the large image is capped at 440dp and
    // thumbnails get a 12dp gap; narrower screens leave the image width unlimited with an 8dp gap.
    val isWide = LocalConfiguration.current.screenWidthDp >= 600
    val heroMaxPhone = Dp.Unspecified
    val heroMaxTablet = 440.dp
    val thumbGap = if (isWide) 12.dp else 8.dp

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Gambar utama; lebarnya dibatasi di layar lebar
        Column(
            Modifier
                .widthIn(max = if (isWide) heroMaxTablet else heroMaxPhone)
                .fillMaxWidth(),
        ) {
            // Tapping the image opens zoom only when a URL exists, because clickable is disabled
            // when mainUrl is null.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(mainShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = mainUrl != null) { mainUrl?.let(onZoom) },
                contentAlignment = Alignment.Center,
            ) {
                if (mainUrl != null) {
                    // Fit with padding keeps the whole photo visible inside the square, while the
                    // thumbnails below use Crop.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(mainUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = active?.label,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Default.Image, contentDescription = null)
                        Text(
                            "Belum ada foto",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            if (mainUrl != null) {
                Text(
                    "Ketuk gambar untuk perbesar · ${active?.label}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Thumbnail per sudut foto dengan ukuran seragam
        Row(horizontalArrangement = Arrangement.spacedBy(thumbGap)) {
            // Each thumbnail takes an equal share of the row's width through weight(1f), so more
            // slots make every thumbnail smaller.
            slots.forEachIndexed { index, slot ->
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected thumbnail gets the primary color border. Empty slots are still
                    // clickable, so choosing one shows the empty placeholder in the large image.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .border(
                                width = 2.dp,
                                color = if (index == selectedIndex) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.outlineVariant
                                },
                                shape = RoundedCornerShape(10.dp),
                            )
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { onSelect(index) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (slot.url != null) {
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data(slot.url)
                                    .crossfade(true)
                                    .build(),
                                contentDescription = slot.label,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                Icons.Default.Image,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Text(
                        slot.label,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen dialog, because usePlatformDefaultWidth is false. It closes on back, on a tap
 * anywhere on the dark backdrop including over the image, or on the close icon.
 */
@Composable
private fun ZoomImageDialog(url: String, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .clickable(onClick = onDismiss),
        ) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(url)
                    .build(),
                contentDescription = "Perbesar",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentScale = ContentScale.Fit,
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            ) {
                Icon(Icons.Default.Close, contentDescription = "Tutup")
            }
        }
    }
}

/**
 * Price text arrives already formatted by the caller. Missing size and SKU show dashes, and the
 * print button is disabled while any print is running.
 */
@Composable
private fun VariantBlock(
    variant: CatalogVariant,
    price: String,
    printing: Boolean,
    onPrint: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            "${variant.size ?: "—"} · ${variant.sku ?: "-"}",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "Stok: ${formatStock(variant.stock)} · $price",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Button(onClick = onPrint, enabled = !printing) {
            Text("Cetak harga + QR variant")
        }
    }
}

/**
 * Whole values drop the ".0", and fractions keep Double's own text: 12.0 gives "12" and 2.5 gives
 * "2.5".
 */
private fun formatStock(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
