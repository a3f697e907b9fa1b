package com.calnorel.katalogcepat.ui.detail

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StubBackend
import stubs.printing.PrintSpooler
import stubs.printing.ShadowPdfWriter
import stubs.printing.ShadowPrintSpooler

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrintSpooler::class, ShadowPdfWriter::class])
class ProductDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun product(sku: String) = synchronized(StubBackend) { StubBackend.products.find { it.sku == sku } }

    /** Logs [user] in, opens "Kelola produk" from the drawer and taps the product named [name]. */
    private fun openDetail(user: String, name: String, sku: String) = startApp(user).also {
        compose.waitForText("Dashboard", substring = true)
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText("Kelola produk") and hasClickAction()).performClick()
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("SKU: $sku")
    }

    @Test
    fun detailShowsProductPhotosAndVariantsAndOpensEditAndPrinter() {
        openDetail("admin", "Polo Batik Parang Lengan Pendek", "PBP-PDK").use { app ->
            compose.onNodeWithText("Rak: A-01").assertExists()
            compose.onNode(hasText("Harga: Rp", substring = true) and hasText("150.000", substring = true)).assertExists()
            compose.onNodeWithText("Stok sistem: 24").assertExists()
            compose.onNodeWithText("M · PBP-PDK-M").performScrollTo()
            compose.onNodeWithText("Stok: 8", substring = true).assertExists()
            compose.onNodeWithText("XXL · PBP-PDK-XXL").assertExists()
            compose.onNodeWithText("Ketuk gambar untuk perbesar · Depan").performScrollTo().assertExists()
            compose.onNodeWithContentDescription("Depan").performClick()
            compose.onNodeWithContentDescription("Perbesar").assertExists()
            compose.onNodeWithContentDescription("Tutup").performClick()

            compose.onNodeWithContentDescription("Edit produk").performClick()
            compose.waitForText("Nama produk")
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("SKU: PBP-PDK")
            compose.onNodeWithContentDescription("Cari printer").performClick()
            compose.waitForText("Ukuran label")
        }
    }

    @Test
    fun stockOpnameSavesPerSizeAtTheBackend() {
        openDetail("owner", "Kaos Polos Hitam", "KPH").use {
            compose.onNodeWithText("S · sistem 10").performTextReplacement("7")
            compose.onNodeWithText("Alasan").performTextReplacement("Hitung ulang rak B-02")
            compose.waitForText("Total fisik: 28")
            compose.onNodeWithText("Simpan stock opname").performScrollTo().performClick()
            compose.waitForText("Stock opname disimpan. Total stok 28.")
            compose.onNodeWithText("Stok sistem: 28").assertExists()
            assertEquals(7.0, product("KPH")!!.variants.first { it.size == "S" }.stock, 0.0)
            assertEquals("Hitung ulang rak B-02", synchronized(StubBackend) { StubBackend.stockLog.single().reason })
        }
    }

    @Test
    fun deleteRemovesTheProductAndReturnsToTheCatalog() {
        openDetail("admin", "Kemeja Flanel Merah", "KFM").use {
            compose.onNodeWithContentDescription("Hapus produk").performClick()
            compose.onNodeWithText("Hapus").performClick()
            compose.waitForText("Cari nama / SKU")
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Kemeja Flanel Merah")).fetchSemanticsNodes().isEmpty() }
            assertNull(product("KFM"))
        }
    }

    @Test
    fun warehouseCardPrintsOneA4PageWithNameSkuRackAndQr() {
        PrintSpooler.jobs.clear()
        openDetail("admin", "Kaos Polos Hitam", "KPH").use {
            compose.onNodeWithText("Cetak kartu gudang").performScrollTo().performClick()
            compose.waitForText("Dialog cetak A4 dibuka", substring = true)
            val job = PrintSpooler.jobs.single()
            assertEquals("Kartu gudang — Kaos Polos Hitam", job.name)
            assertNull(job.failure)
            val page = job.pages.single()
            assertEquals(595 to 841, page.width to page.height)
            listOf("Kaos Polos Hitam", "SKU  KPH", "RAK  B-02", "Belum ada foto mockup", "S", "KPH-S")
                .forEach { assertTrue(it, it in page.texts) }
            val qr = page.images.single()
            val lum = RGBLuminanceSource(qr.width, qr.height, qr.argb)
            assertEquals("KPH", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(lum))).text)
        }
    }
}
