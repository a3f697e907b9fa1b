/*
 * Robolectric UI tests of the warehouse map screens, on a fixed 411 × 891 dp screen with native
 * graphics. The admin test adds, moves, resizes, duplicates, renames, fills and deletes a rack. It
 * then adds, renames, switches and deletes a map, checking each change in StubBackend through
 * stub(). Last, it opens the viewing route and sees a rename made directly in StubBackend show
 * after the live refresh. The warehouse-user test checks that edit controls are absent, that
 * scanning asks for camera permission, and that a product assigned in StubBackend shows after the
 * refresh. The helpers wait rather than assert at once because saves, loads and the refresh run
 * asynchronously.
 */
package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
// Native graphics, so that the map canvas really draws its racks.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WarehouseMapScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The path is dashboard, then drawer, then entry. Gudang Utama, the seeded map, marks that the
     * map has loaded.
     */
    private fun open(entry: String) {
        compose.waitForText("Dashboard", substring = true)
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText(entry) and hasClickAction()).performClick()
        compose.waitForText("Gudang Utama")
    }

    // Waits for the one enabled node (buttons are off while a save runs); panel buttons may sit below its scroll edge.
    private fun tap(matcher: SemanticsMatcher) {
        // Only enabled matches are counted, so two enabled nodes with the same text also keep the
        // wait going until the 10 s limit fails it.
        compose.waitUntil(10_000) { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().size == 1 }
        // runCatching ignores a failed performScrollTo, such as on a node with no scrollable
        // parent, and the click still goes ahead.
        compose.onNode(matcher).apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun click(text: String) = tap(hasText(text))
    private fun clickIcon(description: String) = tap(hasContentDescription(description))
    /**
     * Used after a save to wait for the dialog, known by its title, to close.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * The search field is found by its label text together with the set-text action.
     */
    private fun search(query: String) = compose.onNode(hasSetTextAction() and hasText("Cari produk / rak…")).performTextReplacement(query)

    /** Waits until [text] shows after the live refresh: the poll waits 3 s on the main looper's clock, which moves only when told to. */
    private fun afterLiveRefresh(text: String) = compose.waitUntil(10_000) {
        // Each check moves the paused main clock on by 1 s and runs what is due, so the 3 s poll
        // comes due after about three checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the stand-in's data satisfies [check], then lets the app take in the stand-in's answers. */
    private fun <T> stub(check: (T) -> Boolean, read: StubBackend.() -> T): T {
        val looper = shadowOf(Looper.getMainLooper())
        // idle() runs the app's pending main-thread work on each check, so its requests and
        // replies keep moving. The read takes StubBackend's lock, the same one its request handler
        // holds.
        compose.waitUntil(10_000) { looper.idle(); check(synchronized(StubBackend) { StubBackend.read() }) }
        // StubBackend changes its data before it sends the reply, so the app gets about 300 ms
        // more of idling to receive and apply that reply.
        val settled = System.currentTimeMillis() + 300
        compose.waitUntil { looper.idle(); System.currentTimeMillis() > settled }
        // The value is read once more after settling and then returned.
        return synchronized(StubBackend) { StubBackend.read() }
    }

    @Test
    fun adminEditsMapKeptAtStandIn() {
        startApp("admin").use {
            open("Setting map gudang")
            click("Tambah rak")
            compose.waitForText("Rak baru")
            // Matches the rack code field by part of its label.
            val code = hasSetTextAction() and hasText("Kode rak", substring = true)
            // An empty code must be refused, with the message checked inside the dialog below.
            compose.onNode(code).performTextReplacement("")
            click("Simpan")
            // The message shows inside the open editor dialog, over the map screen.
            compose.onNode(hasText("Isi kode, posisi, dan ukuran rak dengan angka yang valid.") and hasAnyAncestor(isDialog())).assertExists()
            compose.onNode(code).performTextReplacement("A1")
            click("Simpan")
            stub({ it != null }) { racks.firstOrNull { it.code == "A1" } }
            compose.waitForText("Rak A1")

            // For this seed a new rack starts at x 2.6, one slot right of A-01 (as
            // WarehouseMapRulesTest expects), so one move right gives 3.1.
            clickIcon("Geser kanan")
            stub({ it == 3.1 }) { racks.first { it.code == "A1" }.xM }
            click("Lebar +")
            // One Lebar + step must leave the width at 1.3.
            stub({ it == 1.3 }) { racks.first { it.code == "A1" }.widthM }
            // Duplikat makes rack A2, which must both show on screen and reach StubBackend.
            click("Duplikat")
            compose.waitForText("Rak A2")
            stub({ it != null }) { racks.firstOrNull { it.code == "A2" } }

            // Searching A1 selects that rack, so Ubah edits A1 and not the copy.
            search("A1")
            compose.waitForText("Rak A1")
            click("Ubah")
            compose.onNode(hasSetTextAction() and hasText("Nama (opsional)", substring = true)).performTextReplacement("Rak Baru")
            click("Simpan")
            // Waits for the edit dialog, titled Ubah rak, to close before the name is checked.
            gone("Ubah rak")
            stub({ it == "Rak Baru" }) { racks.first { it.code == "A1" }.name }

            click("Tambah produk ke rak")
            compose.waitForText("Kaos Polos Hitam")
            click("Kaos Polos Hitam")
            // A check that is always true only settles the app and then reads KPH's id.
            val kph = stub({ true }) { products.first { it.sku == "KPH" }.id }
            // The assignment is stored on the rack as the product's id.
            stub({ kph in it }) { racks.first { it.code == "A1" }.productIds.toList() }
            click("Selesai")
            // The remove icon's description names the product it removes.
            clickIcon("Lepas Kaos Polos Hitam")
            stub({ it.isEmpty() }) { racks.first { it.code == "A1" }.productIds.toList() }
            click("Hapus rak")
            stub({ it == null }) { racks.firstOrNull { it.code == "A1" } }

            clickIcon("Tambah map")
            compose.waitForText("Map gudang baru")
            // The dialog is saved untouched, so Gudang 2 is a name the app fills in itself;
            // StubBackend refuses an empty name.
            click("Simpan")
            gone("Map gudang baru")
            stub({ "Gudang 2" in it }) { maps.map { it.name } }
            clickIcon("Ubah map")
            // The rename field is found by its current text, Gudang 2.
            compose.onNode(hasSetTextAction() and hasText("Gudang 2")).performTextReplacement("Gudang Belakang")
            click("Simpan")
            gone("Ubah map gudang")
            stub({ "Gudang Belakang" in it }) { maps.map { it.name } }
            clickIcon("Pilih map")
            // 3 rak counts A-01, B-02 and the A2 copy, since A1 was deleted.
            click("Gudang Utama · 3 rak")
            compose.waitForText("Gudang Utama")
            clickIcon("Pilih map")
            // The new map holds no racks.
            click("Gudang Belakang · 0 rak")
            compose.waitForText("Gudang Belakang")
            // Confirming deletion of the shown map leaves only Gudang Utama, which the screen
            // shows again.
            clickIcon("Hapus map")
            click("Hapus")
            stub({ it == listOf("Gudang Utama") }) { maps.map { it.name } }
            compose.waitForText("Gudang Utama")

            // Straight to the other map route through the top bar's menu: live refresh goes on there.
            val title = compose.onNode(hasText("Setting map gudang") and !hasClickAction()).fetchSemanticsNode().boundsInRoot
            val menu = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                .filter { it.boundsInRoot.center.y in title.top..title.bottom }.maxBy { it.boundsInRoot.right }
            // A matcher on the semantics id clicks exactly that node.
            compose.onNode(SemanticsMatcher("menu") { it.id == menu.id }).performClick()
            // Requests logged from here on belong to the newly opened screen.
            val seen = synchronized(StubBackend) { StubBackend.calls.size }
            click("Map gudang")
            // Renamed once the new screen's first load (the list, then the map) has been answered.
            stub({ it >= 2 }) { calls.drop(seen).count { it.startsWith("GET") } }
            // The name is changed directly in StubBackend's data, with no request from the app, so
            // only the live refresh can bring it to the screen.
            synchronized(StubBackend) { StubBackend.maps.first().name = "Gudang Pusat" }
            afterLiveRefresh("Gudang Pusat")
        }
    }

    @Test
    fun warehouseUserOnlyViewsAndSeesLiveChanges() {
        // A mistyped rack colour is drawn in the default colour.
        startApp("gudang", prepare = { StubBackend.racks.first { it.code == "B-02" }.color = "#12ZZ45" }).use { app ->
            open("Map gudang")
            // Robolectric draws only when asked: the map canvas draws each rack.
            app.onActivity { a -> a.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) } }
            // kaos matches only B-02's name, Rak Kaos, so exactly one rack is listed.
            search("kaos")
            compose.waitForText("Rak B-02 · Rak Kaos")
            compose.waitForText("1 rak ditemukan", substring = true)
            // The gudang user is not an admin, so StubBackend sends can_edit false and none of the
            // edit controls may show.
            for (editOnly in listOf("Tambah rak", "Ubah", "Hapus rak", "Tambah produk ke rak")) {
                assertEquals(0, compose.onAllNodes(hasText(editOnly)).fetchSemanticsNodes().size)
            }
            assertEquals(0, compose.onAllNodes(hasContentDescription("Tambah map")).fetchSemanticsNodes().size)
            clickIcon("Scan QR")
            // No camera permission is granted in this test, so scanning shows the permission
            // message.
            compose.waitForText("Izin kamera diperlukan untuk scan QR.")
            // Closing the message first clears the way for the live refresh check.
            clickIcon("Tutup")

            // A change made at the stand-in shows after the live refresh.
            synchronized(StubBackend) {
                // KPH is put on B-02 directly in StubBackend's data, without going through the
                // app.
                StubBackend.racks.first { it.code == "B-02" }.productIds += StubBackend.products.first { it.sku == "KPH" }.id
            }
            afterLiveRefresh("Kaos Polos Hitam")
        }
    }
}
