/*
 * Holds the state of one product's detail screen as a single StateFlow and changes it through the
 * actions the screen calls: loading the product, editing and saving a stock opname, deleting, and
 * printing labels or warehouse cards. Each action follows the same pattern. It sets a busy flag
 * and clears error and message, does its work in viewModelScope, then clears the flag and sets
 * either a success message or the exception's message with a fallback text. The opname form fields
 * are first filled from the loaded product and refilled from the product returned after saving.
 */
package com.calnorel.katalogcepat.ui.detail

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calnorel.katalogcepat.data.CatalogRepository
import com.calnorel.katalogcepat.data.MediaUrls
import com.calnorel.katalogcepat.data.SessionStore
import com.calnorel.katalogcepat.data.api.AdjustStockSizeRow
import com.calnorel.katalogcepat.data.api.CatalogProduct
import com.calnorel.katalogcepat.print.LabelPrinter
import com.calnorel.katalogcepat.print.WarehouseCardPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProductDetailViewModel(
    private val productId: Long,
    private val catalogRepository: CatalogRepository,
    private val sessionStore: SessionStore,
    private val labelPrinter: LabelPrinter,
) : ViewModel() {

    /**
     * canStockOpname is read from the session here so the gate in saveStockOpname works before
     * load finishes; load reads it again.
     */
    private val _state = MutableStateFlow(
        ProductDetailUiState(
            canStockOpname = sessionStore.canCatalogStockOpname,
        ),
    )
    val state: StateFlow<ProductDetailUiState> = _state.asStateFlow()

    /**
     * Fetches the product and prefills the opname form: the total quantity and one entry per
     * variant id, both text formatted by formatQty.
     */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val product = catalogRepository.get(productId)
                _state.update {
                    it.copy(
                        product = product,
                        loading = false,
                        canStockOpname = sessionStore.canCatalogStockOpname,
                        physicalQty = formatQty(product.stock),
                        sizePhysicalQty = opnameQtyMap(product),
                    )
                }
            } catch (e: Exception) {
                // Only the error and loading fields change here, so a product loaded earlier stays
                // on screen when a reload fails.
                _state.update { it.copy(loading = false, error = e.message ?: "Gagal memuat.") }
            }
        }
    }

    fun onPhysicalQty(value: String) {
        _state.update { it.copy(physicalQty = value, error = null) }
    }

    /**
     * Adding a pair to the map replaces any earlier text for the same variant id and keeps the
     * other entries.
     */
    fun onSizePhysicalQty(variantId: Long, value: String) {
        _state.update {
            it.copy(
                sizePhysicalQty = it.sizePhysicalQty + (variantId to value),
                error = null,
            )
        }
    }

    fun onOpnameReason(value: String) {
        _state.update { it.copy(opnameReason = value, error = null) }
    }

    fun saveStockOpname() {
        // Validation runs synchronously before any coroutine starts, so an invalid input sets an
        // error and sends no request.
        if (!_state.value.canStockOpname) return
        val current = _state.value
        // A blank reason falls back to the 18-character default, so it always passes the
        // 10-character check; a typed reason such as "hitung" (6 characters) fails it.
        val reason = current.opnameReason.trim().ifBlank { "Stock opname Owner" }
        if (reason.length < 10) {
            _state.update { it.copy(error = "Alasan minimal 10 karakter.") }
            return
        }
        val product = current.product
        // Keeps variants that are active or have a positive id. A product with no such variants
        // takes the single-total branch.
        val variants = product?.variants.orEmpty().filter { it.isActive || it.id > 0 }
        val variantRows: List<AdjustStockSizeRow>?
        val totalPhysical: Double?
        if (variants.isNotEmpty()) {
            // Per-size quantities are sent; no total is given in this case.
            val rows = mutableListOf<AdjustStockSizeRow>()
            for (v in variants) {
                // A variant with no entry in the map gives an empty string and fails the check
                // below. A comma is accepted as the decimal mark, so "3,5" becomes 3.5.
                val raw = current.sizePhysicalQty[v.id].orEmpty().trim().replace(',', '.')
                val qty = raw.toDoubleOrNull()
                // The first invalid size stops the whole save, and no rows are sent.
                if (qty == null || qty < 0) {
                    _state.update {
                        it.copy(error = "Stok fisik ukuran ${v.size ?: v.id} harus angka ≥ 0.")
                    }
                    return
                }
                rows.add(AdjustStockSizeRow(variantId = v.id, physicalQty = qty))
            }
            variantRows = rows
            // Exactly one of totalPhysical and variantRows is non-null when the request is built.
            totalPhysical = null
        } else {
            val qty = current.physicalQty.trim().replace(',', '.').toDoubleOrNull()
            if (qty == null || qty < 0) {
                _state.update { it.copy(error = "Stok fisik harus angka ≥ 0.") }
                return
            }
            totalPhysical = qty
            variantRows = null
        }
        viewModelScope.launch {
            _state.update { it.copy(savingOpname = true, error = null, message = null) }
            try {
                val updated = withContext(Dispatchers.IO) {
                    catalogRepository.adjustStock(
                        id = productId,
                        physicalQty = totalPhysical,
                        reason = reason,
                        sizes = variantRows,
                    )
                }
                // The form is rebuilt from the returned product, so edits the server changed or
                // did not save are replaced by the stored values.
                _state.update {
                    it.copy(
                        savingOpname = false,
                        product = updated,
                        physicalQty = formatQty(updated.stock),
                        sizePhysicalQty = opnameQtyMap(updated),
                        message = "Stock opname disimpan. Total stok ${formatQty(updated.stock)}.",
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(savingOpname = false, error = e.message ?: "Gagal simpan opname.") }
            }
        }
    }

    fun delete() {
        viewModelScope.launch {
            _state.update { it.copy(deleting = true, error = null, message = null) }
            try {
                withContext(Dispatchers.IO) { catalogRepository.delete(productId) }
                // deleted is set only after the repository call returns, so a failed delete leaves
                // the screen usable and shows an error instead.
                _state.update { it.copy(deleting = false, deleted = true, message = "Produk dihapus.") }
            } catch (e: Exception) {
                _state.update { it.copy(deleting = false, error = e.message ?: "Gagal hapus.") }
            }
        }
    }

    fun printSku(name: String, sku: String, price: Double) {
        printAction("Label SKU dikirim ke D30.") {
            // Looked up inside the block so a missing printer is reported through the catch in
            // printAction and printing is cleared.
            val printer = requireD30Printer()
            labelPrinter.printSkuLabel(printer, name, sku, price)
        }
    }

    fun printWarehouseCard(
        context: Context,
        name: String,
        sku: String,
        rak: String?,
        imageUrl: String?,
        variantSkus: List<Pair<String, String>> = emptyList(),
    ) {
        viewModelScope.launch {
            _state.update { it.copy(printing = true, error = null, message = null) }
            try {
                val fullUrl = MediaUrls.absolute(imageUrl)
                // The bitmap is loaded in the coroutine's own context, and only the print call is
                // moved to the main thread. A blank or missing image URL is passed on unchanged to
                // loadBitmap after MediaUrls.absolute.
                val bitmap = WarehouseCardPrinter.loadBitmap(context, fullUrl)
                withContext(Dispatchers.Main) {
                    WarehouseCardPrinter.print(
                        context = context,
                        name = name,
                        sku = sku,
                        rak = rak,
                        image = bitmap,
                        variantSkus = variantSkus,
                    )
                }
                // Success here means the print dialog was opened, not that a page was printed.
                _state.update { it.copy(printing = false, message = "Dialog cetak A4 dibuka — pilih printer USB/Wi‑Fi (berwarna).") }
            } catch (e: Exception) {
                _state.update { it.copy(printing = false, error = e.message ?: "Cetak kartu gagal.") }
            }
        }
    }

    /**
     * Keyed by variant id, which is the same key onSizePhysicalQty writes and saveStockOpname
     * reads.
     */
    private fun opnameQtyMap(product: CatalogProduct): Map<Long, String> =
        product.variants.orEmpty().associate { v -> v.id to formatQty(v.stock) }

    /**
     * Whole numbers drop the decimal part, so 5.0 shows as "5" while 2.5 stays "2.5".
     */
    private fun formatQty(value: Double) =
        if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

    /**
     * Throws instead of returning null, so a caller running inside printAction turns a missing
     * address into the error text.
     */
    private fun requireD30Printer(): String =
        sessionStore.printerAddress
            ?: throw IllegalStateException("Pilih printer D30 dulu di menu Printer label.")

    /**
     * The block runs on Dispatchers.IO. Any exception it throws, including one from
     * requireD30Printer, resets printing and sets error.
     */
    private fun printAction(successMessage: String, block: () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(printing = true, error = null, message = null) }
            try {
                withContext(Dispatchers.IO) { block() }
                _state.update { it.copy(printing = false, message = successMessage) }
            } catch (e: Exception) {
                _state.update { it.copy(printing = false, error = e.message ?: "Cetak gagal.") }
            }
        }
    }

    companion object {
        fun factory(
            productId: Long,
            catalogRepository: CatalogRepository,
            sessionStore: SessionStore,
            labelPrinter: LabelPrinter,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Builds a ProductDetailViewModel whatever modelClass is asked for, so the cast holds
            // only when that class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ProductDetailViewModel(productId, catalogRepository, sessionStore, labelPrinter) as T
        }
    }
}
