/*
 * Backs a product edit screen with one StateFlow of EditProductUiState, which every method changes
 * through copy-based updates. load() fills the state from the repository's meta and product data.
 * The on*, toggle and open/cancel setters then record user edits. save() and saveSleeve() read a
 * snapshot of the state, validate it and call the repository inside viewModelScope, reporting
 * progress through the saving or addingSleeve flags and failures through error. A successful
 * sleeve add triggers load() again, and the one-shot openedSleeveId stays set until
 * consumeOpenedSleeve() is called.
 */
package com.calnorel.katalogcepat.ui.edit

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.calnorel.katalogcepat.data.AddSleeveInput
import com.calnorel.katalogcepat.data.CatalogRepository
import com.calnorel.katalogcepat.data.UpdateProductInput
import com.calnorel.katalogcepat.data.api.CatalogSkuRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The product id is fixed at construction, so every load, update and addSleeve call targets that
 * same product.
 */
class EditProductViewModel(
    private val productId: Long,
    private val catalogRepository: CatalogRepository,
) : ViewModel() {

    /**
     * The single source of truth for the screen; each mutation goes through update so that
     * concurrent coroutines don't overwrite each other's fields.
     */
    private val _state = MutableStateFlow(EditProductUiState())
    val state: StateFlow<EditProductUiState> = _state.asStateFlow()

    /**
     * Meta is fetched before the product. If either call throws, only loading and error change, so
     * any fields from an earlier load stay visible.
     */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val meta = catalogRepository.meta()
                val product = catalogRepository.get(productId)
                val categories = meta.categories.orEmpty()
                // Views without a zone are keyed by the empty string; when two views share a zone,
                // associateBy keeps the last one.
                val viewsByZone = product.views.orEmpty().associateBy { it.zone.orEmpty() }
                // If meta returns no sizes, the size options already in the state are kept rather
                // than emptied.
                val sizeOptions = meta.sizes.orEmpty().ifEmpty { _state.value.sizeOptions }
                // Sizes already present on the product; falls back to the standard S-XL range.
                val selectedSizes = product.variants.orEmpty().mapNotNull { it.size }.toSet()
                    .ifEmpty { sizeOptions.filter { it in setOf("S", "M", "L", "XL") }.toSet() }

                // The add-sleeve inputs are only seeded when they look untouched. addSizes is
                // seeded when it is empty, and addCogs is replaced when it still equals "0", so a
                // reload overwrites a literal "0" with the product's cogs.
                _state.update {
                    it.copy(
                        loading = false,
                        name = product.name.orEmpty(),
                        sku = product.sku.orEmpty(),
                        cogs = product.cogs.toLong().toString(),
                        priceOffline = product.priceOffline.toLong().toString(),
                        warehouseLocation = product.warehouseLocation.orEmpty(),
                        categories = categories,
                        // Products without a category default to the "polo-motif" category.
                        selectedCategoryId = product.categoryId
                            ?: categories.firstOrNull { it.slug == "polo-motif" }?.id,
                        style = product.style,
                        missingStyles = product.missingStyles.orEmpty(),
                        skuRows = product.skus.orEmpty().ifEmpty {
                            // With no SKU rows from the server, rows are built locally: one
                            // "Induk" row for the parent SKU, then one per variant, so SKU "A1"
                            // with variants M and L gives three rows.
                            buildList {
                                add(CatalogSkuRow("Induk", product.sku, null))
                                product.variants.orEmpty().forEach {
                                    // A variant without a size is labelled "Varian" and carries a
                                    // null size.
                                    add(CatalogSkuRow(it.size ?: "Varian", it.sku, it.size))
                                }
                            }
                        },
                        existingDepan = viewsByZone["depan"]?.imageUrl ?: product.imageUrl,
                        existingSampingKiri = viewsByZone["samping_kiri"]?.imageUrl,
                        existingSampingKanan = viewsByZone["samping_kanan"]?.imageUrl,
                        existingBelakang = viewsByZone["belakang"]?.imageUrl,
                        sizeOptions = sizeOptions,
                        addSizes = if (it.addSizes.isEmpty()) selectedSizes else it.addSizes,
                        addCogs = if (it.addCogs == "0") product.cogs.toLong().toString() else it.addCogs,
                    )
                }
            } catch (e: Exception) {
                // This fallback text is used only when the exception carries no message.
                _state.update { it.copy(loading = false, error = e.message ?: "Gagal memuat.") }
            }
        }
    }

    /**
     * The id is not checked against the loaded categories.
     */
    fun onSelectCategory(id: Long) = _state.update { it.copy(selectedCategoryId = id, error = null) }

    fun createCategory(name: String) {
        viewModelScope.launch {
            _state.update { it.copy(creatingCategory = true, error = null) }
            try {
                val created = catalogRepository.createCategory(name)
                // Appending and then de-duplicating by id means a category the server returns with
                // an existing id appears only once; the list stays ordered by id and the new
                // category becomes selected.
                _state.update {
                    it.copy(
                        creatingCategory = false,
                        categories = (it.categories + created).distinctBy { c -> c.id }.sortedBy { c -> c.id },
                        selectedCategoryId = created.id,
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(creatingCategory = false, error = e.message ?: "Gagal buat kategori.") }
            }
        }
    }

    fun onName(v: String) = _state.update { it.copy(name = v, error = null) }
    fun onSku(v: String) = _state.update { it.copy(sku = v, error = null) }
    fun onCogs(v: String) = _state.update { it.copy(cogs = v, error = null) }
    fun onPrice(v: String) = _state.update { it.copy(priceOffline = v, error = null) }
    fun onWarehouseLocation(v: String) = _state.update { it.copy(warehouseLocation = v, error = null) }
    /**
     * Unlike the text setters, the photo setters leave any current error in place.
     */
    fun onPhotoDepan(uri: Uri?) = _state.update { it.copy(photoDepan = uri) }
    fun onPhotoSampingKiri(uri: Uri?) = _state.update { it.copy(photoSampingKiri = uri) }
    fun onPhotoSampingKanan(uri: Uri?) = _state.update { it.copy(photoSampingKanan = uri) }
    fun onPhotoBelakang(uri: Uri?) = _state.update { it.copy(photoBelakang = uri) }

    /**
     * This clears the previous result message and opened id but keeps any earlier addSku, addPrice
     * and addPhoto values; only cancelAddSleeve or a successful add resets them.
     */
    fun openAddSleeve(style: String) = _state.update {
        it.copy(addStyle = style, sleeveMessage = null, openedSleeveId = null, error = null)
    }

    /**
     * addCogs and addSizes are not reset here, so they carry over to the next sleeve form.
     */
    fun cancelAddSleeve() = _state.update {
        it.copy(addStyle = null, addSku = "", addPrice = "", addPhoto = null, error = null)
    }

    /**
     * Only the id is cleared; sleeveMessage stays set.
     */
    fun consumeOpenedSleeve() = _state.update { it.copy(openedSleeveId = null) }

    fun onAddSku(v: String) = _state.update { it.copy(addSku = v, error = null) }
    fun onAddCogs(v: String) = _state.update { it.copy(addCogs = v, error = null) }
    fun onAddPrice(v: String) = _state.update { it.copy(addPrice = v, error = null) }
    fun onAddPhoto(uri: Uri?) = _state.update { it.copy(addPhoto = uri) }

    /**
     * addSizes acts as a set: toggling M on {S, M} gives {S}, and toggling it again gives {S, M}.
     */
    fun toggleAddSize(size: String) = _state.update { p ->
        val next = if (size in p.addSizes) p.addSizes - size else p.addSizes + size
        p.copy(addSizes = next, error = null)
    }

    fun save() {
        // The snapshot is taken before the coroutine starts, so edits made while the request runs
        // are not sent.
        val s = _state.value
        // Validation runs before any coroutine starts, so a failure never sets saving. Cogs may
        // be blank and is sent as "0".
        if (s.name.isBlank() || s.sku.isBlank() || s.priceOffline.isBlank()) {
            _state.update { it.copy(error = "Nama, SKU, dan harga wajib diisi.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            try {
                catalogRepository.update(
                    productId,
                    UpdateProductInput(
                        name = s.name,
                        sku = s.sku,
                        cogs = s.cogs.ifBlank { "0" },
                        priceOffline = s.priceOffline,
                        warehouseLocation = s.warehouseLocation,
                        categoryId = s.selectedCategoryId,
                        photoDepanUri = s.photoDepan,
                        photoSampingKiriUri = s.photoSampingKiri,
                        photoSampingKananUri = s.photoSampingKanan,
                        photoBelakangUri = s.photoBelakang,
                    ),
                )
                // saved stays true from here on; nothing in this class clears it.
                _state.update { it.copy(saving = false, saved = true) }
            } catch (e: Exception) {
                _state.update { it.copy(saving = false, error = e.message ?: "Gagal menyimpan.") }
            }
        }
    }

    fun saveSleeve() {
        val s = _state.value
        // Without an open sleeve form (addStyle null) the call does nothing, not even validation.
        val style = s.addStyle ?: return
        if (s.addSku.isBlank() || s.addPrice.isBlank() || s.addSizes.isEmpty()) {
            _state.update { it.copy(error = "Lengkapi SKU, harga, dan min. 1 ukuran untuk lengan baru.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(addingSleeve = true, sleeveMessage = null, error = null) }
            try {
                // Sizes are sent in sizeOptions order and limited to those options: options [S, M,
                // L, XL] with selection {XL, M} send [M, XL].
                val updated = catalogRepository.addSleeve(
                    productId,
                    AddSleeveInput(
                        style = style,
                        sku = s.addSku,
                        cogs = s.addCogs.ifBlank { "0" },
                        priceOffline = s.addPrice,
                        sizes = s.sizeOptions.filter { it in s.addSizes },
                        warehouseLocation = s.warehouseLocation,
                        photoUri = s.addPhoto,
                    ),
                )
                // Any style other than "panjang" or "tiga_perempat" is labelled "Pendek".
                val label = when (style) {
                    "panjang" -> "Panjang"
                    "tiga_perempat" -> "3/4"
                    else -> "Pendek"
                }
                // The form fields are cleared and the style is removed from missingStyles at once,
                // so the UI updates before the reload finishes. addCogs and addSizes keep their
                // values.
                _state.update {
                    it.copy(
                        addingSleeve = false,
                        addStyle = null,
                        addSku = "",
                        addPrice = "",
                        addPhoto = null,
                        sleeveMessage = "Lengan $label ditambahkan (SKU ${updated.sku}).",
                        openedSleeveId = updated.id,
                        missingStyles = it.missingStyles.filterNot { sty -> sty == style },
                    )
                }
                // Reload picks up the new SKU rows and views. load() starts its own coroutine, so
                // loading goes true after this save finishes.
                load()
            } catch (e: Exception) {
                // On failure, addStyle and every input stay as they were, so the form remains open
                // for a retry.
                _state.update { it.copy(addingSleeve = false, error = e.message ?: "Gagal tambah lengan.") }
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds an EditProductViewModel, so the
         * unchecked cast holds only when an EditProductViewModel is requested.
         */
        fun factory(productId: Long, catalogRepository: CatalogRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    EditProductViewModel(productId, catalogRepository) as T
            }
    }
}
