/*
 * A single Robolectric test of label printing. It grants the Bluetooth permissions and installs a
 * StubD30Printer before the app starts. It first tries to print from a product detail with no
 * printer chosen. In the printer settings it then scans, picks the paired D30 and a 12 × 40 mm
 * paper size, and sends a test print. Finally it returns to the detail and prints the SKU label
 * with Bluetooth first off and then on. Each successful print is checked by the size of the label
 * the printer received.
 */
package com.calnorel.katalogcepat.ui.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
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

    /**
     * Takes the next label the printer received, waiting up to 10 s, and returns it as a width to
     * height pair. A null from poll, meaning no label arrived, fails the test at the !! operator.
     */
    private fun StubD30Printer.nextLabelSize() = labels.poll(10, TimeUnit.SECONDS)!!.let { it.width to it.height }

    @Test
    fun choosesPairedD30AndSizeThenPrintsTestAndProductLabels() {
        // Both Bluetooth permissions are granted up front, so the app does not stop at a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val printer = StubD30Printer().apply { install(app()) }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        startApp("admin").use {
            compose.waitForText("Dashboard", substring = true)
            compose.onRoot().performTouchInput { swipeRight() }
            compose.onNode(hasText("Kelola produk") and hasClickAction()).performClick()
            compose.waitForText("Kaos Polos Hitam")
            compose.onNodeWithText("Kaos Polos Hitam").performClick()
            compose.waitForText("SKU: KPH")
            compose.onNodeWithText("Cetak SKU & harga").performScrollTo().performClick()
            // No printer has been chosen yet, so the label print is refused with this message.
            compose.waitForText("Pilih printer D30 dulu di menu Printer label.")

            // Settings: the paired D30 is listed (the scan, answered by the printer, ends early).
            compose.onNodeWithContentDescription("Cari printer").performClick()
            // answerScan is sent only once the adapter is discovering or a result already shows,
            // so the reply does not come before the scan is running. The limit is 20 000 ms.
            compose.waitUntil(20_000) {
                adapter.isDiscovering || compose.onAllNodesWithText("Ditemukan", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            printer.answerScan(app())
            // Exactly one device must be found: the installed printer.
            compose.waitForText("Ditemukan 1 perangkat.", timeoutMs = 20_000)
            compose.onNodeWithText("Tes cetak").performClick()
            // A test print before a printer is chosen is refused.
            compose.waitForText("Pilih printer dulu.")
            // Choosing the device and then the paper size each saves a setting, and each is
            // confirmed by its own message.
            compose.onNodeWithText("Phomemo D30").performClick()
            compose.waitForText("Printer D30 disimpan.")
            compose.onNodeWithText("12 × 40 mm").performClick()
            compose.waitForText("Ukuran kertas 12 × 40 mm disimpan.")
            compose.onNodeWithText("Tes cetak").performClick()
            compose.waitForText("Tes cetak dikirim ke D30.")
            // The test print's size must follow the 12 × 40 mm choice. The same pair is expected
            // again for the product label below.
            assertEquals(96 to 288, printer.nextLabelSize())

            // Detail: Bluetooth off shows the message, on prints the label at the chosen size.
            compose.onNodeWithContentDescription("Kembali").performClick()
            compose.waitForText("SKU: KPH")
            // Turns Bluetooth off through the adapter's shadow, so the print must stop at the
            // message. No label is taken from the queue for that attempt.
            shadowOf(adapter).setEnabled(false)
            compose.onNodeWithText("Cetak SKU & harga").performScrollTo().performClick()
            compose.waitForText("Bluetooth masih mati. Nyalakan dulu.")
            // With Bluetooth back on, the same button prints using the paper size saved in
            // settings.
            shadowOf(adapter).setEnabled(true)
            compose.onNodeWithText("Cetak SKU & harga").performScrollTo().performClick()
            compose.waitForText("Label SKU dikirim ke D30.")
            assertEquals(96 to 288, printer.nextLabelSize())
        }
    }
}
