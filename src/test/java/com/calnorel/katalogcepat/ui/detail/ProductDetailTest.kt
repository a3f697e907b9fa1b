/*
 * Tests the product detail screen and ProductDetailViewModel against the stub backend. Print
 * spooling and PDF writing are replaced by test shadows whose jobs are read from PrintSpooler. The
 * UI tests log in, open a product from Kelola produk, and check its info, photo zoom, edit and
 * printer navigation, stock opname, delete and the A4 warehouse card. The last test calls the view
 * model directly and pumps the main looper until its state changes. Backend effects are always
 * read from StubBackend under its lock.
 */
package com.calnorel.katalogcepat.ui.detail

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.print.WarehouseCardPrinter
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend
import stubs.printing.PrintSpooler
import stubs.printing.ShadowPdfWriter
import stubs.printing.ShadowPrintSpooler

/**
 * With these shadows each print job is kept in PrintSpooler.jobs with its pages, texts and images,
 * so the card can be checked without a print service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrintSpooler::class, ShadowPdfWriter::class])
class ProductDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns null when no product has the SKU, which the delete test relies on.
     */
    private fun product(sku: String) = synchronized(StubBackend) { StubBackend.products.find { it.sku == sku } }

    /** Logs [user] in, opens "Kelola produk" from the drawer and taps the product named [name]. */
    private fun openDetail(user: String, name: String, sku: String) = startApp(user).also {
        // The substring match accepts any role's dashboard title.
        compose.waitForText("Dashboard", substring = true)
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText("Kelola produk") and hasClickAction()).performClick()
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("SKU: $sku")
    }

    @Test
    fun detailShowsProductPhotosAndVariantsAndOpensEditAndPrinter() {
        openDetail("admin", "Polo Batik Parang Lengan Panjang", "PBP-PJG").use { app ->
            compose.onNodeWithText("Rak: A-01").assertExists()
            // The price is checked in two pieces, the Rp prefix and the grouped 175.000, without
            // fixing the text between them.
            compose.onNode(hasText("Harga: Rp", substring = true) and hasText("175.000", substring = true)).assertExists()
            compose.onNodeWithText("Stok sistem: 10").assertExists()
            compose.onNodeWithText("XL · PBP-PJG-XL").performScrollTo()
            compose.onNodeWithText("Stok: 2", substring = true).assertExists()
            compose.onNodeWithText("Ketuk gambar untuk perbesar · Depan").assertExists()
            // Tapping the main photo opens a zoom view, and Tutup closes it again.
            compose.onAllNodesWithContentDescription("Depan")[0].performScrollTo().performClick()
            compose.onNodeWithContentDescription("Perbesar").assertExists()
            compose.onNodeWithContentDescription("Tutup").performClick()

            // Edit opens the form, and back must return to the same product's detail.
            compose.onNodeWithContentDescription("Edit produk").performScrollTo().performClick()
            compose.waitForText("Nama produk")
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("SKU: PBP-PJG")
            // Cari printer opens the label printer setup, recognised by its label size choice.
            compose.onNodeWithContentDescription("Cari printer").performClick()
            compose.waitForText("Ukuran label")
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun mainPhotoKeepsItsWidthCapOnTablets() {
        openDetail("admin", "Polo Batik Parang Lengan Panjang", "PBP-PJG").use {
            // The main photo's box stops at 440 dp.
            val main = compose.onAllNodesWithContentDescription("Depan")[0].performScrollTo().fetchSemanticsNode().boundsInRoot
            assertEquals(440f, main.width / app().resources.displayMetrics.density, 1f)
        }
    }

    @Test
    fun stockOpnameSavesPerSizeAtTheBackend() {
        openDetail("owner", "Kaos Polos Hitam", "KPH").use {
            // S stood at 10 in the system, and entering 7 gives a physical total of 28, so the
            // other sizes add up to 21.
            compose.onNodeWithText("S · sistem 10").performTextReplacement("7")
            compose.onNodeWithText("Alasan").performTextReplacement("Hitung ulang rak B-02")
            compose.waitForText("Total fisik: 28")
            compose.onNodeWithText("Simpan stock opname").performScrollTo().performClick()
            compose.waitForText("Stock opname disimpan. Total stok 28.")
            compose.onNodeWithText("Stok sistem: 28").assertExists()
            // The backend keeps the new count for size S and logs the typed reason exactly once.
            assertEquals(7.0, product("KPH")!!.variants.first { it.size == "S" }.stock, 0.0)
            assertEquals("Hitung ulang rak B-02", synchronized(StubBackend) { StubBackend.stockLog.single().reason })
        }
    }

    @Test
    fun deleteRemovesTheProductAndReturnsToTheCatalog() {
        openDetail("admin", "Kemeja Flanel Merah", "KFM").use {
            compose.onNodeWithContentDescription("Hapus produk").performClick()
            // Confirming in the dialog returns to the list, recognised by its search box hint.
            compose.onNodeWithText("Hapus").performClick()
            compose.waitForText("Cari nama / SKU")
            // The deleted product must disappear from the list and from the backend.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Kemeja Flanel Merah")).fetchSemanticsNodes().isEmpty() }
            assertNull(product("KFM"))
        }
    }

    @Test
    fun warehouseCardPrintsOneA4PageWithNameSkuRackAndQr() {
        // Jobs left over from earlier tests are cleared so that single sees only this one.
        PrintSpooler.jobs.clear()
        openDetail("admin", "Kaos Polos Hitam", "KPH").use { app ->
            compose.onNodeWithText("Cetak kartu gudang").performScrollTo().performClick()
            compose.waitForText("Dialog cetak A4 dibuka", substring = true)
            val job = PrintSpooler.jobs.single()
            assertEquals("Kartu gudang — Kaos Polos Hitam", job.name)
            assertNull(job.failure)
            val page = job.pages.single()
            assertEquals(595 to 841, page.width to page.height)
            listOf("Kaos Polos Hitam", "SKU  KPH", "RAK  B-02", "Belum ada foto mockup", "S", "KPH-S")
                .forEach { assertTrue(it, it in page.texts) }
            // The only image is the QR code; ZXing decodes its ARGB pixels and must read the SKU.
            val qr = page.images.single()
            val lum = RGBLuminanceSource(qr.width, qr.height, qr.argb)
            assertEquals("KPH", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(lum))).text)

            // A name that needs two lines keeps every word (text here measures one unit a character).
            val longName = (1..70).joinToString(" ") { "Kata$it" }
            // Prints straight through WarehouseCardPrinter with null for the last two arguments.
            // The Kata words found across the lines, joined in order, must equal the full name.
            app.onActivity { WarehouseCardPrinter.print(it, longName, "KPH", null, null) }
            assertEquals(longName, PrintSpooler.jobs.last().pages.single().texts.filter { it.startsWith("Kata") }.joinToString(" "))
        }
    }

    @Test
    fun opnameRulesPerSizeTotalAndReason() {
        StubBackend.ensureStarted()
        StubBackend.reset()
        val c = app().container
        runBlocking { c.authRepository.login("owner", "owner123") }
        // Each view model loads its product and is returned only once the product is present.
        fun vm(sku: String) = ProductDetailViewModel(product(sku)!!.id, c.catalogRepository, c.sessionStore, c.labelPrinter)
            .also { it.load(); await { it.state.value.product != null } }
        // Waiting until savingOpname is false makes the next state read show that attempt's
        // result.
        fun ProductDetailViewModel.save() { saveStockOpname(); await { !state.value.savingOpname } }

        val sized = vm("KPH")
        val s = sized.state.value.product!!.variants!!.first { it.size == "S" }.id
        // terlalu has 7 letters, below the 10 required.
        sized.onOpnameReason("terlalu")
        sized.save()
        assertEquals("Alasan minimal 10 karakter.", sized.state.value.error)
        // The blank reason is accepted (the log later shows a default), so the per-size quantity
        // check is reached next.
        sized.onOpnameReason("  ")
        // Non-numbers and negatives are both refused with the size named, and nothing reaches the
        // stock log.
        listOf("x", "-1").forEach { bad ->
            sized.onSizePhysicalQty(s, bad)
            sized.save()
            assertEquals("Stok fisik ukuran S harus angka ≥ 0.", sized.state.value.error)
        }
        assertTrue(synchronized(StubBackend) { StubBackend.stockLog.isEmpty() })
        // The comma is read as a decimal point: 2.5 plus the other sizes' 21 gives 23.5.
        sized.onSizePhysicalQty(s, "2,5")
        assertEquals(23.5, sized.state.value.physicalTotal, 0.0)
        sized.save()
        await { sized.state.value.message != null }
        assertEquals("Stock opname disimpan. Total stok 23.5.", sized.state.value.message)
        assertEquals(2.5, product("KPH")!!.variants.first { it.size == "S" }.stock, 0.0)
        // The blank reason was stored as Stock opname Owner.
        assertEquals("Stock opname Owner", synchronized(StubBackend) { StubBackend.stockLog.single().reason })

        // KFM is counted through the single quantity field rather than per size.
        val flat = vm("KFM")
        flat.onPhysicalQty("tujuh")
        flat.save()
        assertEquals("Stok fisik harus angka ≥ 0.", flat.state.value.error)
        // Spaces around the number are dropped: the stock becomes 4 and the field then shows 4.
        flat.onPhysicalQty(" 4 ")
        flat.save()
        await { flat.state.value.message != null }
        assertEquals(4.0, product("KFM")!!.stock, 0.0)
        assertEquals("4", flat.state.value.physicalQty)
    }

    /**
     * Up to 200 rounds of idling the main looper with a 50 ms sleep, roughly 10 s, before failing.
     */
    private fun await(cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }
}
