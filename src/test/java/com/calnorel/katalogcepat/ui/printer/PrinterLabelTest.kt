package com.calnorel.katalogcepat.ui.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeRight
import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.printer.StubD30Printer

@RunWith(RobolectricTestRunner::class)
class PrinterLabelTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun choosesPairedD30AndSizeThenPrintsTestAndProductLabels() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val printer = StubD30Printer().apply { install(app()) }
        startApp("admin").use {
            compose.waitForText("Dashboard", substring = true)
            compose.onRoot().performTouchInput { swipeRight() }
            compose.onNode(hasText("Kelola produk") and hasClickAction()).performClick()
            compose.waitForText("Kaos Polos Hitam")
            compose.onNodeWithText("Kaos Polos Hitam").performClick()
            compose.waitForText("SKU: KPH")
            compose.onNodeWithText("Cetak SKU & harga").performScrollTo().performClick()
            compose.waitForText("Pilih printer D30 dulu di menu Printer label.")

            compose.onNodeWithContentDescription("Cari printer").performClick()
            compose.waitUntil(10_000) { BluetoothAdapter.getDefaultAdapter().isDiscovering }
            printer.answerScan(app())
            compose.waitForText("Ditemukan 1 perangkat.")
            println(compose.onRoot().printToString(maxDepth = 100))
            compose.onNodeWithText("Phomemo D30").performClick()
            compose.waitForText("Printer D30 disimpan.")
            compose.onNodeWithText("12 × 40 mm").performClick()
            compose.waitForText("Ukuran kertas 12 × 40 mm disimpan.")
            compose.onNodeWithText("Tes cetak").performClick()
            compose.waitForText("Tes cetak dikirim ke D30.")
            val test = printer.labels.poll(10, TimeUnit.SECONDS)!!
            assertEquals(96 to 288, test.width to test.height)

            compose.onNodeWithContentDescription("Kembali").performClick()
            compose.waitForText("SKU: KPH")
            compose.onNodeWithText("Cetak SKU & harga").performScrollTo().performClick()
            compose.waitForText("Label SKU dikirim ke D30.")
            val label = printer.labels.poll(10, TimeUnit.SECONDS)!!
            assertEquals(96 to 288, label.width to label.height)
            var black = 0
            for (y in 0 until label.height) for (x in 0 until label.width) if (label.isBlack(x, y)) black++
            println("BLACK=$black")
        }
    }
}
