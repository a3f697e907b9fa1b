/*
 * Takes a product photo through a stub of the camera's HTTP control API. The test opens the create
 * form as admin, opens the R50 dialog for the Depan slot, and first searches an address where
 * nothing answers. It then connects to the stub's address, shoots over WiFi, and checks that the
 * dialog closes with a new photo in the slot. Each test instance starts its own stub camera and
 * stops it after the test. Afterwards the stub's file list and the image saved in the app cache
 * are checked.
 */
package com.calnorel.katalogcepat.ui.catalog

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.camera.StubCcapiCamera

// Tall enough for the whole R50 dialog (it does not scroll); at 360dp and wider Robolectric loops the
// layout of any text field in a dialog window.
@Config(qualifiers = "w320dp-h900dp")
@RunWith(RobolectricTestRunner::class)
class EosR50WifiCaptureTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Started as the test instance is built, so its address is known before the app opens.
     */
    private val camera = StubCcapiCamera().start()

    @After fun stopCamera() = camera.stop()

    private fun search(address: String) {
        // Matching only a text field inside a dialog keeps the create form's own fields behind it
        // out of the match.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(address)
        compose.onNodeWithText("Cari API").performClick()
    }

    @Test
    fun wifiShotFillsTheCreateFormSlot() {
        startApp("admin").use {
            compose.waitForText("Dashboard Admin")
            compose.onRoot().performTouchInput { swipeRight() }
            compose.onNode(hasText("Tambah produk") and hasClickAction()).performClick()
            // Waits until the R50 button exists, then takes the first node with that description.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("EOS R50 Depan").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription("EOS R50 Depan")[0].performScrollTo().performClick()
            compose.waitForText("Ambil foto EOS R50")
            compose.onNodeWithText("Cara WiFi atau tombol API").performClick()

            // Nothing answers on port 1.
            search("127.0.0.1:1")
            compose.waitForText("Belum dapat koneksi API")

            search(camera.address)
            compose.waitForText("Terhubung: http://${camera.address}")
            compose.onNodeWithText("Ambil lewat WiFi").performClick()
            // Hapus foto baru appears once the slot holds the new shot. The next check confirms
            // that the dialog title is gone.
            compose.waitForText("Hapus foto baru")
            assertEquals(0, compose.onAllNodes(hasText("Ambil foto EOS R50")).fetchSemanticsNodes().size)
        }
        // The stub must record exactly one capture.
        assertEquals(listOf("IMG_0001.JPG"), camera.files)
        // The cache's camera folder must hold exactly one file starting with main_; single fails
        // if there are none or several.
        val saved = File(app().cacheDir, "camera").listFiles { f -> f.name.startsWith("main_") }!!.single()
        // The saved image is decoded with ImageIO on the JVM and must be 320 pixels wide.
        assertEquals(320, ImageIO.read(saved).width)
    }
}
