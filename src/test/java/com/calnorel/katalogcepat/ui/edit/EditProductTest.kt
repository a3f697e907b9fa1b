/*
 * Robolectric UI tests of the admin product-edit screen, run against StubBackend, that check both
 * what the screen shows and what StubBackend stores. openEdit goes from the dashboard through the
 * drawer to a product's detail and then taps its edit button. field and click find editable or
 * clickable nodes by their text. The first test checks the required-fields message, then changes
 * the name, price and front photo and checks the detail and the stored product. The second adds a
 * 3/4 sleeve to a polo and checks the new sibling product.
 */
package com.calnorel.katalogcepat.ui.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class EditProductTest {
    /**
     * An empty rule launches no activity, so each test starts the app through startApp and the
     * rule works with the composition that brings up.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Admin: drawer "Kelola produk", the product's detail, then its edit button. */
    private fun openEdit(productName: String) {
        compose.waitForText("Dashboard Admin")
        // The swipe on the root opens the drawer. The entry is matched together with
        // hasClickAction, so a plain text with the same words is not taken.
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText("Kelola produk") and hasClickAction()).performClick()
        compose.waitForText(productName)
        compose.onNode(hasText(productName)).performClick()
        // The edit button shows only after the detail has loaded, so the test polls for it for up
        // to 10 000 ms. A direct onNode would fail before the button appears.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("Edit produk")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasContentDescription("Edit produk")).performClick()
        // Simpan perubahan marks that the edit form has loaded, and the tests later click it to
        // save.
        compose.waitForText("Simpan perubahan")
    }

    /**
     * Combining the label with hasSetTextAction picks the text field that carries that label, not
     * a read-only text with the same words. More than one match makes onNode fail.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Scrolls first because the button may lie below the visible part of the form, and the click
     * needs it on screen.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun editsNamePriceAndPhotoThenDetailShowsThem() {
        val scenario = startApp("admin")
        openEdit("Kaos Polos Hitam")

        // Saving with the SKU cleared must be refused with the required-fields message. The SKU is
        // then set back to KPH, the seeded SKU, so the later lookup by sku finds the product.
        field("SKU induk (manual)").performTextReplacement("")
        click("Simpan perubahan")
        compose.waitForText("Nama, SKU, dan harga wajib diisi.")
        field("SKU induk (manual)").performTextReplacement("KPH")

        field("Nama produk").performTextReplacement("Kaos Polos Hitam Premium")
        field("Harga jual").performTextReplacement("75000")
        // fakeJpeg caches one Upload per colour, so these bytes can be compared with what
        // StubBackend stores after the upload.
        val jpeg = StubBackend.fakeJpeg(0x123456).bytes
        // The file goes into the app's cache so that a file Uri can be handed back as the picked
        // image.
        val photo = File(app().cacheDir, "picked.jpg").apply { writeBytes(jpeg) }
        compose.onNode(hasContentDescription("Galeri Depan")).performScrollTo().performClick()
        compose.waitForIdle()
        // Tapping the front gallery starts an activity for result. The shadow answers the intent
        // the app started with RESULT_OK and the file's Uri, as a picker would.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // Hapus foto baru shows once the app has taken the picked photo, and waiting for it makes
        // sure the photo is in the form before saving.
        compose.waitForText("Hapus foto baru")
        click("Simpan perubahan")

        // "Harga: Rp…75.000" and a plain (not editable) name are the detail's, loaded from the stand-in.
        compose.waitForText("75.000", substring = true)
        compose.onNode(hasText("Kaos Polos Hitam Premium") and !hasSetTextAction()).assertExists()
        // StubBackend changes its lists inside synchronized(this) on its server threads, so the
        // reads here take the same lock.
        synchronized(StubBackend) {
            val p = StubBackend.products.single { it.sku == "KPH" }
            assertEquals("Kaos Polos Hitam Premium", p.name)
            assertEquals(75000.0, p.price, 0.0)
            // The front zone's entry in photos is a key of files, and the bytes stored there must
            // equal the uploaded JPEG.
            assertArrayEquals(jpeg, StubBackend.files.getValue(p.photos.getValue("depan")).bytes)
        }
        scenario.close()
    }

    @Test
    fun addsMissingSleeveAndOpensIt() {
        startApp("admin").use {
            openEdit("Polo Batik Parang Lengan Pendek")
            // The seed gives this group only the pendek and panjang sleeves, so 3/4 is the style
            // offered to add.
            click("Tambah 3/4")
            field("SKU induk 3/4").performTextReplacement("PBP-TGP")
            // Once the sleeve form is open, two text fields carry the Harga jual label. Index 1
            // takes the second in semantics order.
            compose.onAllNodes(hasText("Harga jual") and hasSetTextAction())[1].performTextReplacement("160000")
            click("Simpan lengan 3/4")

            // The new sleeve's name is built as the base name plus Lengan and the style label,
            // here giving Polo Batik Parang Lengan 3/4.
            compose.waitForText("Polo Batik Parang Lengan 3/4")
            compose.waitForText("SKU: PBP-TGP")
            synchronized(StubBackend) {
                val group = StubBackend.products.single { it.sku == "PBP-PDK" }.group
                val added = StubBackend.products.single { it.sku == "PBP-TGP" }
                // The new product must join the polo's group with style tiga_perempat, the key
                // StubBackend maps to the 3/4 label.
                assertEquals(group to "tiga_perempat", added.group to added.style)
                // StubBackend builds variants only from the sizes the form sends, so this checks
                // that the app sent exactly S to XXL, in that order.
                assertEquals(listOf("S", "M", "L", "XL", "XXL"), added.variants.map { it.size })
            }
        }
    }
}
