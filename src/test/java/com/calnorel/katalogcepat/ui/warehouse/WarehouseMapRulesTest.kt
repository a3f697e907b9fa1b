package com.calnorel.katalogcepat.ui.warehouse

import android.os.Looper
import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.ui.scan.QrCodeAnalyzer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class WarehouseMapRulesTest {
    private fun until(check: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        error("condition not met")
    }

    private fun adminVm(): WarehouseMapViewModel {
        StubBackend.ensureStarted()
        StubBackend.reset()
        val c = app().container
        runBlocking { c.authRepository.login("admin", "admin123") }
        return WarehouseMapViewModel(c.warehouseMapRepository, c.catalogRepository).also { vm ->
            until { vm.state.value.racks.size == 2 }
        }
    }

    private fun WarehouseMapViewModel.idOf(code: String) = state.value.racks.first { it.code == code }.id
    private fun stubRack(code: String) = synchronized(StubBackend) { StubBackend.racks.firstOrNull { it.code == code } }

    @Test
    fun rackSearchAndScannedCodes() {
        val vm = adminVm()
        val a01 = vm.idOf("A-01")
        val b02 = vm.idOf("B-02")
        // Rack code, rack name and the products' SKU/barcode all match; the selection follows the matches.
        vm.updateSearch("rak kaos")
        assertEquals(b02, vm.state.value.selectedId)
        assertEquals(listOf(a01), matchingRackIds(vm.state.value.racks, "pbp-pdk"))
        vm.updateSearch("")
        assertEquals(b02, vm.state.value.selectedId)
        vm.updateSearch("rak")
        assertEquals(b02, vm.state.value.selectedId)
        vm.updateSearch("tidak ada")
        assertNull(vm.state.value.selectedId)

        // A QR frame as the camera gives it (a luminance plane) is decoded and finds the rack holding that SKU.
        val bits = QRCodeWriter().encode("PBP-PDK", BarcodeFormat.QR_CODE, 240, 240)
        val frame = ByteArray(240 * 240) { i -> if (bits[i % 240, i / 240]) 0 else -1 }
        val code = QrCodeAnalyzer {}.decode(frame, 240, 240, 240)!!
        vm.applyScannedCode(code)
        assertEquals(a01, vm.state.value.selectedId)
        assertNull(vm.state.value.error)
        vm.applyScannedCode("ZZZ-404")
        assertNull(vm.state.value.selectedId)
        assertEquals("QR/SKU tidak ditemukan di map gudang ini.", vm.state.value.error)
    }

    @Test
    fun nextCodeSlotAndPayloadChecks() {
        val vm = adminVm()
        // A-01 sits on the first grid slot (1, 1), so the next free one is 1.6 m to its right.
        vm.openNew()
        assertEquals(RackDraft(code = "A1", xM = "2.6", yM = "1"), vm.state.value.editor)

        vm.updateDraft { it.copy(levels = "empat") }
        vm.saveDraft()
        assertEquals("Isi kode, posisi, dan ukuran rak dengan angka yang valid.", vm.state.value.error)
        assertNull(stubRack("A1"))

        // Lower-case code, decimal comma and too many levels are accepted as A1, 2.5 m and 10 levels.
        vm.updateDraft { it.copy(code = " a1 ", xM = "2,5", levels = "15") }
        vm.saveDraft()
        until { vm.state.value.editor == null }
        val saved = stubRack("A1")!!
        assertEquals(listOf(2.5, 10.0), listOf(saved.xM, saved.levels.toDouble()))
        assertEquals(saved.id, vm.state.value.selectedId)

        // A copy goes right of the original (0.3 m gap) unless that overlaps a rack (here B-02), then below it.
        vm.duplicateSelected()
        until { vm.state.value.racks.any { it.code == "A2" } }
        val copy = stubRack("A2")!!
        assertEquals(2.5, copy.xM, 1e-9)
        assertEquals(1.9, copy.yM, 1e-9)
        vm.openNew()
        assertEquals("A3", vm.state.value.editor?.code)
    }
}
