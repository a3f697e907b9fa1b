/*
 * Drives the warehouse floor-map screens. It loads the list of maps and one map with its racks
 * from a repository, keeps them in a single StateFlow, and turns user actions into rack, product
 * and map changes sent to the server. Most writes launch a coroutine that sets saving, calls the
 * repository, and on success replaces map and racks with the server's copy. While at least one map
 * screen is visible, a polling job refreshes every three seconds, skipping rounds while a dialog
 * or save is active unless the screen is read-only. A sequence counter lets only the newest map
 * load reach state, and geometry edits are applied locally first, snapped to 0.1 m, then
 * persisted.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calnorel.katalogcepat.data.CatalogRepository
import com.calnorel.katalogcepat.data.WarehouseMapRepository
import com.calnorel.katalogcepat.data.api.CatalogProduct
import com.calnorel.katalogcepat.data.api.WarehouseMapDto
import com.calnorel.katalogcepat.data.api.WarehouseRackDto
import com.calnorel.katalogcepat.data.api.WarehouseRackPayload
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

val RACK_COLORS = listOf("#0F766E", "#1D4ED8", "#B45309", "#BE123C", "#6D28D9", "#047857")

/** Id rak yang cocok dengan kata kunci (nomor/nama rak, nama/SKU/barcode produk). */
fun matchingRackIds(racks: List<WarehouseRackDto>, query: String): List<Long> {
    // Case-insensitive substring search on the trimmed query: ' a1 ' becomes 'a1' and matches rack
    // codes A1 and A10, or any rack holding a product whose name, SKU or barcode contains it; a
    // null name, SKU or barcode counts as empty.
    val q = query.trim().lowercase()
    // A blank query returns an empty list, not every rack.
    if (q.isEmpty()) return emptyList()
    // The result keeps the order of the racks list, and that order decides which match callers
    // pick first.
    return racks.filter { r ->
        r.code.lowercase().contains(q) ||
            (r.name ?: "").lowercase().contains(q) ||
            r.products.any { p ->
                p.name.lowercase().contains(q) ||
                    (p.sku ?: "").lowercase().contains(q) ||
                    (p.barcode ?: "").lowercase().contains(q)
            }
    }.map { it.id }
}

/** Bulatkan ke kelipatan 0,1 terdekat. */
private fun snapTenth(value: Double) = (value * 10.0).roundToInt() / 10.0

/** Slot cerdas buat menambah rak: utamakan tempel sisi kanan rak terpilih (jarak 0,3 m),
 *  lalu bawah; fallback ke [nextSlot] yang sesuai kisi. */
private fun copySlot(
    map: WarehouseMapDto,
    rack: WarehouseRackDto,
    racks: List<WarehouseRackDto>
): Pair<Double, Double> {
    val gap = 0.3
    // Candidates are tried in order: right of the source, below it, then diagonally right-below,
    // each 0.3 m away. Example: a source at (1, 1) sized 1.2 × 0.6 gives (2.5, 1), (1, 1.9) and
    // (2.5, 1.9).
    val candidates = listOf(
        Pair((rack.xM + rack.widthM + gap), rack.yM),
        Pair(rack.xM, (rack.yM + rack.depthM + gap)),
        Pair((rack.xM + rack.widthM + gap), (rack.yM + rack.depthM + gap))
    )
    for ((x, y) in candidates) {
        // The copy keeps the source's size, and the 0.01 m slack lets a copy that ends exactly on
        // the floor edge pass despite floating-point rounding in the sums.
        val insideMap =
            x >= 0.0 && y >= 0.0 &&
                x + rack.widthM <= map.widthM + 0.01 &&
                y + rack.depthM <= map.depthM + 0.01
        // Rectangle-overlap test with strict comparisons, so racks that only share an edge do not
        // count as overlapping; the source rack is in racks too, but the 0.3 m gap keeps every
        // candidate clear of it.
        val overlaps = racks.any { o ->
            x < o.xM + o.widthM && x + rack.widthM > o.xM &&
                y < o.yM + o.depthM && y + rack.depthM > o.yM
        }
        if (insideMap && !overlaps) return Pair(x, y)
    }
    // When all three candidates are blocked, the grid slot is used instead, and that slot does not
    // take the source's size into account.
    return nextSlot(map, racks)
}

private fun nextCode(racks: List<WarehouseRackDto>): String {
    // Picks the lowest free code of the form A<n>, comparing uppercased codes: with A1, a2 and B1
    // taken the result is A3.
    val taken = racks.map { it.code.uppercase() }.toSet()
    var n = 1
    while (taken.contains("A$n")) n++
    return "A$n"
}

/** Posisi kosong berikutnya di kisi (untuk panduan penambahan rak). */
private fun nextSlot(map: WarehouseMapDto, racks: List<WarehouseRackDto>): Pair<Double, Double> {
    // Rows start 1 m in and are 1.8 m apart; columns start 1 m in and are 1.6 m apart; each slot
    // needs 1.2 m of width and 0.6 m of depth. For example, a 4 m wide floor fits columns only at
    // x = 1 and x = 2.6.
    var y = 1.0
    while (y + 0.6 <= map.depthM) {
        var x = 1.0
        while (x + 1.2 <= map.widthM) {
            // A slot counts as taken only when some rack's origin lies within 0.2 m of it on both
            // axes; rack sizes are not checked.
            val taken = racks.any { abs(it.xM - x) < 0.2 && abs(it.yM - y) < 0.2 }
            if (!taken) return Pair(x, y)
            x += 1.6
        }
        y += 0.6 + 1.2
    }
    // If every grid slot is taken, or the floor is too small for one, this falls back to (1, 1)
    // even when a rack already sits there.
    return Pair(1.0, 1.0)
}

/**
 * Formats a number for a text field: whole values have no decimals (3.0 gives "3"), others get one
 * decimal in the default locale. The separator may therefore be a comma, which toPayload and
 * saveMapDraft both read back.
 */
private fun Double.toPlain(): String =
    if (this == this.toLong().toDouble()) this.toLong().toString() else "%.1f".format(this)

/**
 * Turns the editor's text fields into a request body. It returns null when any number fails to
 * parse or the code is blank, and reads commas as decimal points, so "1,5" becomes 1.5.
 */
private fun RackDraft.toPayload(): WarehouseRackPayload? {
    val x = xM.replace(',', '.').toDoubleOrNull() ?: return null
    val y = yM.replace(',', '.').toDoubleOrNull() ?: return null
    val w = widthM.replace(',', '.').toDoubleOrNull() ?: return null
    val dep = depthM.replace(',', '.').toDoubleOrNull() ?: return null
    val h = heightM.replace(',', '.').toDoubleOrNull() ?: return null
    // Levels are clamped rather than rejected: "0" becomes 1 and "15" becomes 10; only non-integer
    // text returns null.
    val levels = (levels.toIntOrNull() ?: return null).coerceIn(1, 10)
    // The code is trimmed and uppercased, so " a3 " is saved as A3, and a blank name is sent as
    // null.
    val code = code.trim().uppercase()
    if (code.isEmpty()) return null
    return WarehouseRackPayload(
        code = code,
        name = name.trim().ifBlank { null },
        xM = x, yM = y, widthM = w, depthM = dep, heightM = h,
        levels = levels, color = color
    )
}

class WarehouseMapViewModel(
    private val repository: WarehouseMapRepository,
    private val catalogRepository: CatalogRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(WarehouseMapUiState())
    val state: StateFlow<WarehouseMapUiState> = _state
    /**
     * Product-search job; each new query cancels it, so only the last query writes results, after
     * its delay.
     */
    private var searchJob: Job? = null
    /**
     * Polling loop started by onScreenVisible; at most one runs, because starting a new one
     * cancels the previous one.
     */
    private var liveJob: Job? = null
    /**
     * Raised by each loadMap call; a load whose number is no longer the current one drops its
     * result.
     */
    private var loadSeq = 0
    /**
     * Number of map screens currently shown; polling stops when it falls to zero.
     */
    private var visibleScreens = 0

    init {
        // The first load shows loading and ignores the busy check.
        refresh()
    }

    /**
     * readOnly doubles as ignoreBusy, so a read-only screen keeps refreshing even while edit flags
     * are set; the loading spinner shows only when no map is on screen yet.
     */
    fun onScreenVisible(readOnly: Boolean) {
        visibleScreens++
        refresh(showLoading = _state.value.map == null, ignoreBusy = readOnly)
        startLiveSync(ignoreBusy = readOnly)
    }

    fun onScreenHidden() {
        // Both map routes share this view model: polling stops only when the last shown map screen hides.
        if (--visibleScreens <= 0) stopLiveSync()
        // Selection is cleared on every hide, even when another map screen stays visible.
        _state.update { it.copy(selectedId = null) }
    }

    /**
     * Full refresh: it shows loading when no map is loaded and runs even while dialogs are open.
     */
    fun refresh() = refresh(showLoading = true, ignoreBusy = true)

    private fun refreshQuiet(ignoreBusy: Boolean) {
        refresh(showLoading = _state.value.map == null, ignoreBusy = ignoreBusy)
    }

    // Polls the server every few seconds while the screen is visible.
    private fun startLiveSync(ignoreBusy: Boolean) {
        // Cancelling first keeps a single poller, and the ignoreBusy of the latest call applies to
        // all later rounds.
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            while (isActive) {
                // The first poll comes 3 s after the screen appears, since onScreenVisible has
                // already refreshed once right away.
                delay(3_000)
                refreshQuiet(ignoreBusy = ignoreBusy)
            }
        }
    }

    private fun stopLiveSync() {
        liveJob?.cancel()
        liveJob = null
    }

    /**
     * True while a save runs or while the rack editor, product picker, map editor or delete
     * confirmation is open. Background refreshes are skipped then, so polled data does not replace
     * map and racks during the user's open work.
     */
    private fun isBusyEditing(): Boolean {
        val current = _state.value
        return current.saving ||
            current.editor != null ||
            current.productPickerOpen ||
            current.mapEditor != null ||
            current.confirmDeleteMap
    }

    private fun refresh(
        showLoading: Boolean,
        ignoreBusy: Boolean,
    ) {
        // When skipped here, no coroutine is launched at all.
        if (!ignoreBusy && isBusyEditing()) return
        viewModelScope.launch {
            _state.update {
                // Loading turns on only when requested and no map is shown, so an existing map
                // stays visible during background refreshes.
                it.copy(
                    loading = showLoading && it.map == null,
                    error = null,
                )
            }
            runCatching { repository.list() }
                .onSuccess { response ->
                    val currentId = _state.value.map?.id
                    // Keeps the current map when it is still in the list, otherwise falls back to
                    // the first map.
                    val targetMap = response.maps.firstOrNull { item -> item.id == currentId } ?: response.maps.firstOrNull()
                    _state.update {
                        it.copy(
                            loading = false,
                            canEdit = response.canEdit,
                            maps = response.maps,
                            assignedProductIds = response.assignedProductIds,
                        )
                    }
                    if (targetMap != null) {
                        // Loads without clearing the screen, so polling does not flash an empty
                        // floor.
                        loadMap(targetMap.id, showLoading = false)
                    } else {
                        // With no maps at all, the floor and the selection are cleared.
                        _state.update { it.copy(map = null, racks = emptyList(), selectedId = null) }
                    }
                }
                .onFailure { throwable ->
                    _state.update { it.copy(loading = false, error = repository.errorMessage(throwable)) }
                }
        }
    }

    fun selectMap(id: Long) {
        // Re-selecting the shown map does nothing, so there is no reload and no selection reset.
        if (_state.value.map?.id == id) return
        loadMap(id)
    }

    private fun loadMap(
        id: Long,
        showLoading: Boolean = true,
    ) {
        // The number is taken before launching, so a later call always gets a higher number than
        // any load still in flight. Example: picking map 2 then map 3 gives 5 and 6, and a late
        // reply for map 2 is dropped.
        val seq = ++loadSeq
        viewModelScope.launch {
            // A foreground load clears the old map, racks and selection at once; a background load
            // keeps them until its reply arrives.
            if (showLoading) {
                _state.update {
                    it.copy(
                        loading = true,
                        error = null,
                        map = null,
                        racks = emptyList(),
                        selectedId = null,
                    )
                }
            }
            runCatching { repository.load(id) }
                .onSuccess { response ->
                    if (seq != loadSeq || response.map == null) return@onSuccess
                    val nextRacks = response.racks.orEmpty()
                    // The selection survives only if the selected rack still exists in the new
                    // rack list.
                    _state.update {
                        it.copy(
                            loading = false,
                            canEdit = response.canEdit,
                            map = response.map,
                            racks = nextRacks,
                            assignedProductIds = response.assignedProductIds,
                            selectedId = it.selectedId?.takeIf { selected -> nextRacks.any { rack -> rack.id == selected } },
                            error = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    if (seq != loadSeq) return@onFailure
                    // Background load failures are silent, so a failed poll leaves the last good
                    // map on screen and shows no error.
                    if (showLoading) {
                        _state.update {
                            it.copy(
                                loading = false,
                                error = repository.errorMessage(throwable),
                            )
                        }
                    }
                }
        }
    }

    fun select(id: Long?) = _state.update { it.copy(selectedId = id) }

    fun updateSearch(query: String) =
        _state.update {
            // Matches are computed inside update against the current racks, so the selection is
            // chosen from the same list the query filters.
            val matches = matchingRackIds(it.racks, query)
            val selected = it.selectedId?.takeIf { id -> id in matches }
            it.copy(
                searchQuery = query,
                selectedId =
                    when {
                        // A blank query keeps the current selection; a selected rack that still
                        // matches stays selected; otherwise the first match is selected, or none.
                        // Example: with racks A1 holding 'Sabun' and A2 selected, the query 'sab'
                        // moves the selection to A1.
                        query.isBlank() -> it.selectedId
                        selected != null -> selected
                        matches.isNotEmpty() -> matches.first()
                        else -> null
                    },
            )
        }

    /**
     * Handles a scanned QR or typed code. An exact case-insensitive match on a rack code or a
     * product SKU or barcode wins over substring matches, so scanning 'A1' selects A1 even when
     * A10 is listed before it.
     */
    fun applyScannedCode(code: String) {
        val cleanCode = code.trim()
        // Empty scans are ignored and leave search and error untouched.
        if (cleanCode.isEmpty()) return
        val current = _state.value
        val direct =
            current.racks.firstOrNull { rack ->
                rack.code.equals(cleanCode, ignoreCase = true) ||
                    rack.products.any { it.sku.equals(cleanCode, ignoreCase = true) || it.barcode.equals(cleanCode, ignoreCase = true) }
            }?.id
        val matches = matchingRackIds(current.racks, cleanCode)
        // The search text is set either way; the error is set only when neither lookup finds a
        // rack, and is cleared otherwise.
        _state.update {
            it.copy(
                searchQuery = cleanCode,
                selectedId = direct ?: matches.firstOrNull(),
                error =
                    if (direct == null && matches.isEmpty()) {
                        "QR/SKU tidak ditemukan di map gudang ini."
                    } else {
                        null
                    },
            )
        }
    }

    /**
     * Creates a copy of the selected rack next to it, using the next free A-code, a position from
     * copySlot, and the source's name, size, height, levels and colour. It needs a shown map, a
     * selected rack and edit rights.
     */
    fun duplicateSelected() {
        val current = _state.value
        val map = current.map ?: return
        val selected = current.racks.firstOrNull { it.id == current.selectedId } ?: return
        if (!current.canEdit) return
        val code = nextCode(current.racks)
        val slot = copySlot(map, selected, current.racks)
        val payload =
            WarehouseRackPayload(
                code = code,
                name = selected.name,
                xM = slot.first,
                yM = slot.second,
                widthM = selected.widthM,
                depthM = selected.depthM,
                heightM = selected.heightM,
                levels = selected.levels,
                color = selected.color,
            )
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            // Passes null as the rack id, as saveDraft does for a new rack.
            runCatching { repository.saveRack(map.id, null, payload) }
                .onSuccess { response ->
                    _state.update {
                        // The new rack is found again by its code in the server's list and
                        // selected; if the server returns no racks, the selection becomes null.
                        it.copy(
                            saving = false,
                            map = response.map ?: it.map,
                            racks = response.racks.orEmpty(),
                            canEdit = response.canEdit,
                            selectedId = response.racks?.firstOrNull { rack -> rack.code == code }?.id,
                        )
                    }
                    // Updates the list entry's rack count and dimensions from the new local state.
                    syncCurrentMapSummary()
                }.onFailure { throwable ->
                    _state.update { it.copy(saving = false, error = repository.errorMessage(throwable)) }
                }
        }
    }

    /**
     * Moves the selected rack by a delta and saves at once; it is ignored without edit rights or
     * during a save.
     */
    fun nudgeSelected(
        dxM: Double,
        dyM: Double,
    ) {
        val current = _state.value
        val map = current.map ?: return
        val rack = current.racks.firstOrNull { it.id == current.selectedId } ?: return
        if (!current.canEdit || current.saving) return
        // Clamped so the rack stays on the floor: on a 10 m floor, a 2 m wide rack at x 7.9 nudged
        // by 0.5 stops at 8.0. coerceAtLeast keeps the upper bound non-negative when a rack is
        // wider than the floor, because coerceIn throws on an empty range.
        val x = (rack.xM + dxM).coerceIn(0.0, (map.widthM - rack.widthM).coerceAtLeast(0.0))
        val y = (rack.yM + dyM).coerceIn(0.0, (map.depthM - rack.depthM).coerceAtLeast(0.0))
        // The local move shows at once, and commitGeometry then snaps it and sends it.
        previewGeometry(rack.id, x, y, rack.widthM, rack.depthM)
        commitGeometry(rack.id)
    }

    fun resizeSelected(
        dWidth: Double,
        dDepth: Double,
    ) {
        val current = _state.value
        val map = current.map ?: return
        val rack = current.racks.firstOrNull { it.id == current.selectedId } ?: return
        if (!current.canEdit || current.saving) return
        // Width may grow only to the floor's right edge measured from the rack's x, and never
        // below 0.4 m. Example: on a 10 m floor, a rack at x 8.5 with width 1 resized by +1 gives
        // 2, clamped to 1.5. Depth works the same way with a 0.3 m minimum, and raising the bound
        // to the minimum keeps coerceIn's range valid.
        val width = (rack.widthM + dWidth).coerceIn(.4, (map.widthM - rack.xM).coerceAtLeast(.4))
        val depth = (rack.depthM + dDepth).coerceIn(.3, (map.depthM - rack.yM).coerceAtLeast(.3))
        previewGeometry(rack.id, rack.xM, rack.yM, width, depth)
        commitGeometry(rack.id)
    }

    /**
     * Changes only local state: it selects the rack and replaces its position and size. Nothing is
     * sent until commitGeometry runs.
     */
    fun previewGeometry(
        id: Long,
        xM: Double,
        yM: Double,
        widthM: Double,
        depthM: Double,
    ) = _state.update {
        it.copy(
            selectedId = id,
            racks = it.racks.map { rack -> if (rack.id == id) rack.copy(xM = xM, yM = yM, widthM = widthM, depthM = depthM) else rack },
        )
    }

    /**
     * Persists the rack's current local geometry; without edit rights or when the rack is gone,
     * the local preview stays unsent.
     */
    fun commitGeometry(id: Long) {
        val current = _state.value
        if (!current.canEdit) return
        val rack = current.racks.firstOrNull { it.id == id } ?: return
        // Snapped to 0.1 m, with width at least 0.4 m and depth at least 0.3 m. Example: x 3.27
        // becomes 3.3, and width 0.33 becomes 0.3, then 0.4.
        val x = snapTenth(rack.xM)
        val y = snapTenth(rack.yM)
        val width = snapTenth(rack.widthM).coerceAtLeast(.4)
        val depth = snapTenth(rack.depthM).coerceAtLeast(.3)
        // Applied before the request, so the rack shows its final snapped place while the call
        // runs.
        _state.update {
            it.copy(
                racks =
                    it.racks.map { r ->
                        if (r.id == id) r.copy(xM = x, yM = y, widthM = width, depthM = depth) else r
                    },
            )
        }
        viewModelScope.launch {
            runCatching { repository.updateGeometry(id, x, y, width, depth) }
                .onSuccess { response ->
                    _state.update {
                        // The server's copy replaces all racks, and the committed rack stays
                        // selected.
                        it.copy(
                            map = response.map ?: it.map,
                            racks = response.racks.orEmpty(),
                            canEdit = response.canEdit,
                            selectedId = id,
                        )
                    }
                    syncCurrentMapSummary()
                }.onFailure { throwable ->
                    _state.update { it.copy(error = repository.errorMessage(throwable)) }
                    // On failure the map is reloaded from the server with loading, which drops the
                    // local change; current is the snapshot taken before the request.
                    current.map?.let { loadMap(it.id) }
                }
        }
    }

    /**
     * Opens the editor for a new rack, prefilled with the next free code and the next grid slot;
     * all other fields keep RackDraft's default values.
     */
    fun openNew() {
        val current = _state.value
        val map = current.map ?: return
        if (!current.canEdit) return
        val code = nextCode(current.racks)
        val slot = nextSlot(map, current.racks)
        _state.update { it.copy(editor = RackDraft(code = code, xM = slot.first.toPlain(), yM = slot.second.toPlain())) }
    }

    /**
     * Fills the editor from an existing rack and selects it. The arguments are positional, so they
     * must follow RackDraft's parameter order.
     */
    fun openEdit(rack: WarehouseRackDto) {
        if (!_state.value.canEdit) return
        _state.update {
            it.copy(
                selectedId = rack.id,
                editor =
                    RackDraft(
                        rack.id,
                        rack.code,
                        rack.name.orEmpty(),
                        rack.xM.toPlain(),
                        rack.yM.toPlain(),
                        rack.widthM.toPlain(),
                        rack.depthM.toPlain(),
                        rack.heightM.toPlain(),
                        rack.levels.toString(),
                        rack.color,
                    ),
            )
        }
    }

    fun closeEditor() = _state.update { it.copy(editor = null) }

    /**
     * Applies an edit to the open draft; does nothing when no editor is open.
     */
    fun updateDraft(block: (RackDraft) -> RackDraft) =
        _state.update {
            it.copy(editor = it.editor?.let(block))
        }

    /**
     * Validates and saves the rack editor; the draft's id, which is null for a new rack, is passed
     * to saveRack.
     */
    fun saveDraft() {
        val current = _state.value
        val map = current.map ?: return
        val draft = current.editor ?: return
        val payload =
            draft.toPayload() ?: run {
                _state.update { it.copy(error = "Isi kode, posisi, dan ukuran rak dengan angka yang valid.") }
                return
            }
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            runCatching { repository.saveRack(map.id, draft.id, payload) }
                .onSuccess { response ->
                    _state.update {
                        // Closes the editor and selects the saved rack by its uppercased code in
                        // the server's list; on failure the editor stays open with the error.
                        it.copy(
                            saving = false,
                            map = response.map ?: it.map,
                            racks = response.racks.orEmpty(),
                            canEdit = response.canEdit,
                            selectedId = response.racks?.firstOrNull { rack -> rack.code == payload.code }?.id,
                            editor = null,
                        )
                    }
                    syncCurrentMapSummary()
                }.onFailure { throwable ->
                    _state.update { it.copy(saving = false, error = repository.errorMessage(throwable)) }
                }
        }
    }

    /**
     * Needs edit rights and a selected rack, since addProduct attaches to the selected rack. It
     * resets the query and results, then starts an empty-query search.
     */
    fun openProductPicker() {
        val current = _state.value
        if (!current.canEdit || current.selectedId == null) return
        _state.update { it.copy(productPickerOpen = true, productQuery = "", productResults = emptyList()) }
        searchProducts("")
    }

    fun closeProductPicker() =
        _state.update {
            it.copy(
                productPickerOpen = false,
                productQuery = "",
                productResults = emptyList(),
                productLoading = false,
            )
        }

    fun updateProductQuery(query: String) {
        _state.update { it.copy(productQuery = query) }
        searchProducts(query)
    }

    /**
     * Debounce: each call cancels the pending search and waits 220 ms, so several quick keystrokes
     * send a single request for the last text.
     */
    private fun searchProducts(query: String) {
        searchJob?.cancel()
        searchJob =
            viewModelScope.launch {
                delay(220)
                _state.update { it.copy(productLoading = true) }
                runCatching { catalogRepository.search(query) }
                    .onSuccess { response ->
                        val selected = usedProductIds()
                        _state.update {
                            it.copy(
                                productLoading = false,
                                productResults = response.filter { product -> product.id !in selected },
                            )
                        }
                    }.onFailure { throwable ->
                        _state.update {
                            it.copy(
                                productLoading = false,
                                error = throwable.message ?: "Gagal mencari produk.",
                            )
                        }
                    }
            }
    }

    /**
     * Attaches a product to the rack that is selected when this is called; the response replaces
     * the racks and keeps that rack selected.
     */
    fun addProduct(product: CatalogProduct) {
        val rackId = _state.value.selectedId ?: return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            runCatching { repository.attachProduct(rackId, product.id) }
                .onSuccess { response ->
                    val nextRacks = response.racks.orEmpty()
                    // If the server sends no assigned ids, they are rebuilt from the products on
                    // the returned racks.
                    val assignedIds = response.assignedProductIds.ifEmpty { nextRacks.flatMap { rack -> rack.products.map { it.id } } }
                    // The added product is removed from the picker results, so it cannot be added
                    // twice from the same list.
                    _state.update {
                        it.copy(
                            saving = false,
                            map = response.map ?: it.map,
                            racks = nextRacks,
                            canEdit = response.canEdit,
                            selectedId = rackId,
                            productResults = it.productResults.filterNot { result -> result.id == product.id },
                            assignedProductIds = assignedIds,
                        )
                    }
                }.onFailure { throwable ->
                    _state.update { it.copy(saving = false, error = repository.errorMessage(throwable)) }
                }
        }
    }

    /**
     * Detaches a product from the selected rack, using the same fallback for assigned ids; picker
     * results are not refreshed here.
     */
    fun removeProduct(productId: Long) {
        val rackId = _state.value.selectedId ?: return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            runCatching { repository.detachProduct(rackId, productId) }
                .onSuccess { response ->
                    val nextRacks = response.racks.orEmpty()
                    val assignedIds = response.assignedProductIds.ifEmpty { nextRacks.flatMap { rack -> rack.products.map { it.id } } }
                    _state.update {
                        it.copy(
                            saving = false,
                            map = response.map ?: it.map,
                            racks = nextRacks,
                            canEdit = response.canEdit,
                            selectedId = rackId,
                            assignedProductIds = assignedIds,
                        )
                    }
                }.onFailure { throwable ->
                    _state.update { it.copy(saving = false, error = repository.errorMessage(throwable)) }
                }
        }
    }

    /**
     * Deletes the selected rack, then clears the selection and closes the rack editor.
     */
    fun deleteSelected() {
        val rackId = _state.value.selectedId ?: return
        if (!_state.value.canEdit) return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            runCatching { repository.deleteRack(rackId) }
                .onSuccess { response ->
                    val nextRacks = response.racks.orEmpty()
                    val assignedIds = response.assignedProductIds.ifEmpty { nextRacks.flatMap { rack -> rack.products.map { it.id } } }
                    _state.update {
                        it.copy(
                            saving = false,
                            map = response.map ?: it.map,
                            racks = nextRacks,
                            selectedId = null,
                            editor = null,
                            assignedProductIds = assignedIds,
                        )
                    }
                    syncCurrentMapSummary()
                }.onFailure { throwable ->
                    _state.update { it.copy(saving = false, error = repository.errorMessage(throwable)) }
                }
        }
    }

    /**
     * Opens the map editor for a new floor, named after the next count and sized 20 × 12 by
     * default; with two maps the name is 'Gudang 3'.
     */
    fun openNewMap() {
        if (!_state.value.canEdit) return
        val next = _state.value.maps.size + 1
        _state.update {
            it.copy(
                mapEditor = MapDraft(
                    name = "Gudang $next",
                    widthM = "20",
                    depthM = "12",
                ),
            )
        }
    }

    /**
     * Opens the map editor filled from the shown map; setting the id marks the draft as an edit.
     */
    fun openEditMap() {
        val map = _state.value.map ?: return
        if (!_state.value.canEdit) return
        _state.update {
            it.copy(
                mapEditor =
                    MapDraft(
                        id = map.id,
                        name = map.name,
                        widthM = map.widthM.toPlain(),
                        depthM = map.depthM.toPlain(),
                    ),
            )
        }
    }

    fun closeMapEditor() {
        _state.update { it.copy(mapEditor = null) }
    }

    fun updateMapDraft(block: (MapDraft) -> MapDraft) {
        _state.update { state ->
            state.copy(mapEditor = state.mapEditor?.let(block))
        }
    }

    /**
     * Validates the name and size, accepting commas as decimal points, then creates a map when the
     * draft has no id and updates it otherwise.
     */
    fun saveMapDraft() {
        val draft = _state.value.mapEditor ?: return
        val name = draft.name.trim()
        val width = draft.widthM.replace(',', '.').toDoubleOrNull()
        val depth = draft.depthM.replace(',', '.').toDoubleOrNull()
        // On failure the editor stays open and shows an error.
        if (name.isEmpty() || width == null || depth == null) {
            _state.update { it.copy(error = "Isi nama dan ukuran lantai gudang.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            runCatching {
                val draftId = draft.id
                if (draftId == null) {
                    repository.createMap(name, width, depth)
                } else {
                    repository.updateMap(draftId, name, width, depth)
                }
            }.onSuccess { response ->
                val savedMap = response.map
                // The saved map is shown at once; a new map starts with no selection, while an
                // edited one keeps it.
                _state.update {
                    it.copy(
                        saving = false,
                        map = savedMap,
                        racks = response.racks.orEmpty(),
                        canEdit = response.canEdit,
                        selectedId = if (draft.id == null) null else it.selectedId,
                        mapEditor = null,
                    )
                }
                // Then reloads the map list in the same coroutine, so names, sizes and counts
                // match the server.
                refreshMapsOnly(
                    preferId = savedMap?.id,
                )
            }.onFailure { throwable ->
                _state.update { it.copy(saving = false, error = repository.errorMessage(throwable)) }
            }
        }
    }

    /**
     * Opens the delete confirmation only when a map is shown and the user has edit rights.
     */
    fun askDeleteMap() {
        if (_state.value.map == null || !_state.value.canEdit) return
        _state.update { it.copy(confirmDeleteMap = true) }
    }

    fun cancelDeleteMap() {
        _state.update { it.copy(confirmDeleteMap = false) }
    }

    /**
     * Closes the confirmation and deletes the shown map. The first remaining map is then loaded
     * with loading, or the floor is cleared when no maps remain.
     */
    fun confirmDeleteMap() {
        val mapId = _state.value.map?.id ?: return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null, confirmDeleteMap = false) }
            runCatching { repository.deleteMap(mapId) }
                .onSuccess { response ->
                    val nextMap = response.maps.firstOrNull()
                    // Assigned ids from the response replace the old ones unless the response list
                    // is empty, in which case the old list is kept.
                    _state.update {
                        it.copy(
                            saving = false,
                            maps = response.maps,
                            map = if (nextMap == null) null else it.map,
                            racks = if (nextMap == null) emptyList() else it.racks,
                            canEdit = response.canEdit,
                            selectedId = null,
                            assignedProductIds = response.assignedProductIds.ifEmpty { it.assignedProductIds },
                        )
                    }
                    nextMap?.let { loadMap(it.id) } ?: _state.update { it.copy(loading = false, map = null) }
                }.onFailure { throwable ->
                    _state.update { it.copy(saving = false, error = repository.errorMessage(throwable)) }
                }
        }
    }

    /**
     * Runs in the caller's coroutine. It updates maps, canEdit and assigned ids from a fresh list,
     * ignoring failure, then loads preferId only when it differs from the shown map.
     */
    private suspend fun refreshMapsOnly(preferId: Long?) {
        runCatching { repository.list() }
            .onSuccess { response ->
                _state.update {
                    it.copy(
                        maps = response.maps,
                        canEdit = response.canEdit,
                        assignedProductIds = response.assignedProductIds.ifEmpty { it.assignedProductIds },
                    )
                }
            }
        // After an edit, the saved map is usually already shown, so no second load happens.
        preferId?.takeIf { id -> _state.value.map?.id != id }?.let { loadMap(it) }
    }

    /**
     * Copies the shown map's name, dimensions, height and local rack count into its entry in the
     * map list, so the list matches without another request; other entries are left as they are.
     */
    private fun syncCurrentMapSummary() {
        val current = _state.value.map ?: return
        val count = _state.value.racks.size
        _state.update { state ->
            state.copy(
                maps =
                    state.maps.map { item ->
                        if (item.id == current.id) {
                            item.copy(
                                name = current.name,
                                widthM = current.widthM,
                                depthM = current.depthM,
                                heightM = current.heightM,
                                rackCount = count,
                            )
                        } else {
                            item
                        }
                    },
            )
        }
    }

    /**
     * Union of the server-assigned product ids and the products on the loaded racks, used to hide
     * products from picker results.
     */
    private fun usedProductIds(): Set<Long> {
        val state = _state.value
        return buildSet {
            addAll(state.assignedProductIds)
            state.racks.forEach { rack -> rack.products.forEach { add(it.id) } }
        }
    }

    companion object {
        /**
         * Builds the view model from the given repositories; the cast is unchecked because this
         * class is returned whatever modelClass is requested.
         */
        fun factory(
            repository: WarehouseMapRepository,
            catalogRepository: CatalogRepository,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    WarehouseMapViewModel(repository, catalogRepository) as T
            }
    }

}
