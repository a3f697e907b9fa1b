/*
 * Drives the create-product screen: a single StateFlow of CreateProductUiState is the only state,
 * and every handler replaces it with an edited copy through update. Startup loads sizes and
 * categories from the repository. createCategory may add and select a category while the form is
 * being filled. save checks the current snapshot on the calling thread, then builds one
 * CreateProductInput and sends it to the repository in a coroutine. The result is signalled
 * through saving, error and saved. Text handlers and style toggles clear any shown error, but
 * photo and size handlers leave it in place.
 */
package com.calnorel.katalogcepat.ui.create

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calnorel.katalogcepat.data.CatalogRepository
import com.calnorel.katalogcepat.data.CreateProductInput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Needs a CatalogRepository, so it is built through factory rather than the default no-argument
 * provider.
 */
class CreateProductViewModel(
    private val catalogRepository: CatalogRepository,
) : ViewModel() {

    /**
     * This is the only mutable state. Each handler writes it through update, so concurrent
     * coroutine writes work from the latest value.
     */
    private val _state = MutableStateFlow(CreateProductUiState())
    val state: StateFlow<CreateProductUiState> = _state.asStateFlow()

    /**
     * Runs once per view model and fills in the server-provided options. The form is usable with
     * the built-in size list until this finishes.
     */
    init {
        viewModelScope.launch {
            val meta = catalogRepository.meta()
            val sizeOpts = meta.sizes.orEmpty()
            val categories = meta.categories.orEmpty()
            // The default category is chosen in order: the server's defaultCategoryId, then the
            // category whose slug is "polo-motif", then the first category. If none of these
            // exist, it stays null and save will ask for a category.
            val defaultCategoryId = meta.defaultCategoryId
                ?: categories.find { it.slug == "polo-motif" }?.id
                ?: categories.firstOrNull()?.id
            _state.update {
                it.copy(
                    sizeOptions = sizeOpts.ifEmpty { it.sizeOptions },
                    categories = categories,
                    selectedCategoryId = defaultCategoryId,
                )
            }
        }
    }

    fun onSelectCategory(id: Long) {
        _state.update { it.copy(selectedCategoryId = id, error = null) }
    }

    /**
     * Adds a category by name and selects it. While the request runs, creatingCategory is true so
     * the screen can show progress.
     */
    fun createCategory(name: String) {
        viewModelScope.launch {
            _state.update { it.copy(creatingCategory = true, error = null) }
            try {
                val created = catalogRepository.createCategory(name)
                _state.update {
                    it.copy(
                        creatingCategory = false,
                        categories = (it.categories + created)
                            .distinctBy { c -> c.id }
                            .sortedBy { c -> c.name },
                        selectedCategoryId = created.id,
                    )
                }
            } catch (e: Exception) {
                // On failure the category list and selection are left unchanged. Only the progress
                // flag is reset and the message is shown.
                _state.update {
                    it.copy(
                        creatingCategory = false,
                        error = e.message ?: "Gagal buat kategori.",
                    )
                }
            }
        }
    }

    /**
     * Each text setter also clears error, so a validation message disappears as soon as the user
     * edits a field.
     */
    fun onName(value: String) = _state.update { it.copy(name = value, error = null) }
    fun onSku(value: String) = _state.update { it.copy(sku = value, error = null) }
    fun onCogs(value: String) = _state.update { it.copy(cogs = value, error = null) }
    fun onPrice(value: String) = _state.update { it.copy(priceOffline = value, error = null) }
    fun onWarehouseLocation(value: String) = _state.update { it.copy(warehouseLocation = value, error = null) }

    /**
     * Photo setters take null to clear a slot. Unlike text edits, they keep any current error.
     */
    fun onPhotoDepan(uri: Uri?) = _state.update { it.copy(photoDepan = uri) }
    fun onPhotoKanan(uri: Uri?) = _state.update { it.copy(photoKanan = uri) }
    fun onPhotoKiri(uri: Uri?) = _state.update { it.copy(photoKiri = uri) }
    fun onPhotoBelakang(uri: Uri?) = _state.update { it.copy(photoBelakang = uri) }

    fun togglePendek() = _state.update { it.copy(hasPendek = !it.hasPendek, error = null) }
    fun togglePanjang() = _state.update { it.copy(hasPanjang = !it.hasPanjang, error = null) }
    fun toggleTigaPerempat() = _state.update { it.copy(hasTigaPerempat = !it.hasTigaPerempat, error = null) }

    /**
     * Shared sizes are only used when no style is enabled, but the selection is kept while styles
     * are toggled.
     */
    fun toggleSize(size: String) = _state.update {
        it.copy(sizes = it.sizes.toggle(size))
    }

    /**
     * Each style section has the same set of handlers. Every handler replaces just that nested
     * StyleFormState and leaves the others as they are.
     */
    fun onPendekSku(value: String) = _state.update { it.copy(pendek = it.pendek.copy(sku = value), error = null) }
    fun onPendekCogs(value: String) = _state.update { it.copy(pendek = it.pendek.copy(cogs = value), error = null) }
    fun onPendekPrice(value: String) = _state.update { it.copy(pendek = it.pendek.copy(price = value), error = null) }
    fun onPendekPhotoDepan(uri: Uri?) = _state.update { it.copy(pendek = it.pendek.copy(photoDepan = uri)) }
    fun onPendekPhotoKanan(uri: Uri?) = _state.update { it.copy(pendek = it.pendek.copy(photoKanan = uri)) }
    fun onPendekPhotoKiri(uri: Uri?) = _state.update { it.copy(pendek = it.pendek.copy(photoKiri = uri)) }
    fun onPendekPhotoBelakang(uri: Uri?) = _state.update { it.copy(pendek = it.pendek.copy(photoBelakang = uri)) }
    fun togglePendekSize(size: String) = _state.update {
        it.copy(pendek = it.pendek.copy(sizes = it.pendek.sizes.toggle(size)))
    }

    fun onPanjangSku(value: String) = _state.update { it.copy(panjang = it.panjang.copy(sku = value), error = null) }
    fun onPanjangCogs(value: String) = _state.update { it.copy(panjang = it.panjang.copy(cogs = value), error = null) }
    fun onPanjangPrice(value: String) = _state.update { it.copy(panjang = it.panjang.copy(price = value), error = null) }
    fun onPanjangPhotoDepan(uri: Uri?) = _state.update { it.copy(panjang = it.panjang.copy(photoDepan = uri)) }
    fun onPanjangPhotoKanan(uri: Uri?) = _state.update { it.copy(panjang = it.panjang.copy(photoKanan = uri)) }
    fun onPanjangPhotoKiri(uri: Uri?) = _state.update { it.copy(panjang = it.panjang.copy(photoKiri = uri)) }
    fun onPanjangPhotoBelakang(uri: Uri?) = _state.update { it.copy(panjang = it.panjang.copy(photoBelakang = uri)) }
    fun togglePanjangSize(size: String) = _state.update {
        it.copy(panjang = it.panjang.copy(sizes = it.panjang.sizes.toggle(size)))
    }

    fun onTigaPerempatSku(value: String) = _state.update { it.copy(tigaPerempat = it.tigaPerempat.copy(sku = value), error = null) }
    fun onTigaPerempatCogs(value: String) = _state.update { it.copy(tigaPerempat = it.tigaPerempat.copy(cogs = value), error = null) }
    fun onTigaPerempatPrice(value: String) = _state.update { it.copy(tigaPerempat = it.tigaPerempat.copy(price = value), error = null) }
    fun onTigaPerempatPhotoDepan(uri: Uri?) = _state.update { it.copy(tigaPerempat = it.tigaPerempat.copy(photoDepan = uri)) }
    fun onTigaPerempatPhotoKanan(uri: Uri?) = _state.update { it.copy(tigaPerempat = it.tigaPerempat.copy(photoKanan = uri)) }
    fun onTigaPerempatPhotoKiri(uri: Uri?) = _state.update { it.copy(tigaPerempat = it.tigaPerempat.copy(photoKiri = uri)) }
    fun onTigaPerempatPhotoBelakang(uri: Uri?) = _state.update { it.copy(tigaPerempat = it.tigaPerempat.copy(photoBelakang = uri)) }
    fun toggleTigaPerempatSize(size: String) = _state.update {
        it.copy(tigaPerempat = it.tigaPerempat.copy(sizes = it.tigaPerempat.sizes.toggle(size)))
    }

    /**
     * Validation runs synchronously and stops at the first problem, so the user sees one message
     * at a time.
     */
    fun save() {
        // Everything sent below comes from this snapshot. Edits made after save is called are not
        // included in the request.
        val current = _state.value
        if (current.name.isBlank()) {
            _state.update { it.copy(error = "Nama wajib diisi.") }
            return
        }
        if (current.selectedCategoryId == null) {
            _state.update { it.copy(error = "Pilih kategori produk.") }
            return
        }
        // With no style enabled, the shared SKU and price are required. With any style enabled,
        // those shared fields are not checked at all.
        if (!current.usesLengthStyles) {
            if (current.sku.isBlank() || current.priceOffline.isBlank()) {
                _state.update { it.copy(error = "SKU dan harga jual wajib diisi.") }
                return
            }
        } else {
            // Enabled styles are checked in the order Pendek, 3/4, Panjang. Each needs a SKU, a
            // price and at least one size, and cogs may be left blank.
            if (current.hasPendek && (current.pendek.sku.isBlank() || current.pendek.price.isBlank() || current.pendek.sizes.isEmpty())) {
                _state.update { it.copy(error = "Lengkapi data Pendek (SKU, harga, min. 1 ukuran).") }
                return
            }
            if (current.hasTigaPerempat && (current.tigaPerempat.sku.isBlank() || current.tigaPerempat.price.isBlank() || current.tigaPerempat.sizes.isEmpty())) {
                _state.update { it.copy(error = "Lengkapi data 3/4 (SKU, harga, min. 1 ukuran).") }
                return
            }
            if (current.hasPanjang && (current.panjang.sku.isBlank() || current.panjang.price.isBlank() || current.panjang.sizes.isEmpty())) {
                _state.update { it.copy(error = "Lengkapi data Panjang (SKU, harga, min. 1 ukuran).") }
                return
            }
        }

        // The launch happens only after all checks pass, so an invalid form never sets saving.
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            try {
                val input = CreateProductInput(
                    name = current.name,
                    categoryId = current.selectedCategoryId,
                    hasPendek = current.hasPendek,
                    hasPanjang = current.hasPanjang,
                    hasTigaPerempat = current.hasTigaPerempat,
                    sku = current.sku,
                    cogs = current.cogs.ifBlank { "0" },
                    priceOffline = current.priceOffline,
                    warehouseLocation = current.warehouseLocation,
                    sizes = current.sizeOptions.filter { it in current.sizes },
                    photoDepanUri = current.photoDepan,
                    photoKananUri = current.photoKanan,
                    photoKiriUri = current.photoKiri,
                    photoBelakangUri = current.photoBelakang,
                    skuPendek = current.pendek.sku,
                    cogsPendek = current.pendek.cogs.ifBlank { "0" },
                    pricePendek = current.pendek.price,
                    sizesPendek = current.sizeOptions.filter { it in current.pendek.sizes },
                    photoPendekDepanUri = current.pendek.photoDepan,
                    photoPendekKananUri = current.pendek.photoKanan,
                    photoPendekKiriUri = current.pendek.photoKiri,
                    photoPendekBelakangUri = current.pendek.photoBelakang,
                    skuPanjang = current.panjang.sku,
                    cogsPanjang = current.panjang.cogs.ifBlank { "0" },
                    pricePanjang = current.panjang.price,
                    sizesPanjang = current.sizeOptions.filter { it in current.panjang.sizes },
                    photoPanjangDepanUri = current.panjang.photoDepan,
                    photoPanjangKananUri = current.panjang.photoKanan,
                    photoPanjangKiriUri = current.panjang.photoKiri,
                    photoPanjangBelakangUri = current.panjang.photoBelakang,
                    skuTigaPerempat = current.tigaPerempat.sku,
                    cogsTigaPerempat = current.tigaPerempat.cogs.ifBlank { "0" },
                    priceTigaPerempat = current.tigaPerempat.price,
                    sizesTigaPerempat = current.sizeOptions.filter { it in current.tigaPerempat.sizes },
                    photoTigaPerempatDepanUri = current.tigaPerempat.photoDepan,
                    photoTigaPerempatKananUri = current.tigaPerempat.photoKanan,
                    photoTigaPerempatKiriUri = current.tigaPerempat.photoKiri,
                    photoTigaPerempatBelakangUri = current.tigaPerempat.photoBelakang,
                )
                // All three style sections are sent along with their flags, including those of
                // disabled styles.
                catalogRepository.create(input)
                // saved is set only after the repository returns without throwing. The screen can
                // react to it, for example by closing.
                _state.update { it.copy(saving = false, saved = true) }
            } catch (e: Exception) {
                // On failure saved stays false and the form keeps its values, so the user can
                // correct them and call save again.
                _state.update {
                    it.copy(saving = false, error = e.message ?: "Gagal menyimpan.")
                }
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always constructs CreateProductViewModel with the
         * given repository.
         */
        fun factory(catalogRepository: CatalogRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CreateProductViewModel(catalogRepository) as T
            }
    }
}

/**
 * Flips membership of one value in the set. For example, {S} with S gives {}, and {S} with M gives
 * {S, M}.
 */
private fun Set<String>.toggle(value: String): Set<String> =
    if (contains(value)) minus(value) else plus(value)
