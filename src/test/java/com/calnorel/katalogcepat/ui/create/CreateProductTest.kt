/*
 * Covers product creation against the stub backend, both through the UI and through
 * CreateProductViewModel directly. The UI tests open the form as admin and fill its fields. They
 * answer the gallery and camera requests by hand through Robolectric's activity shadow, then read
 * the products and files the stub stored. The rule test calls the view model's setters and save,
 * pumping the main looper with await until its state changes. Products are found by base name, and
 * each chosen style must become a product of its own.
 */
package com.calnorel.katalogcepat.ui.create

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import com.calnorel.katalogcepat.MainActivity
import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class CreateProductTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The gallery and camera replies use separate fake JPEGs, and each is later compared byte for
     * byte with the file the backend stored.
     */
    private val galleryJpeg = StubBackend.fakeJpeg(0x3355AA).bytes
    private val cameraJpeg = StubBackend.fakeJpeg(0xAA5533).bytes

    /**
     * Both helpers read under the StubBackend lock. Filtering by base name returns every style
     * created from one form.
     */
    private fun products(base: String) = synchronized(StubBackend) { StubBackend.products.filter { it.baseName == base } }
    /**
     * getValue throws when the zone or its file is missing, which fails the test instead of
     * yielding null.
     */
    private fun photo(p: StubBackend.Product, zone: String) = synchronized(StubBackend) { StubBackend.files.getValue(p.photos.getValue(zone)).bytes }

    /** Plays the photo picker or the camera app: answers the activity's last request for a result. */
    private fun answer(app: ActivityScenario<MainActivity>, reply: (Intent) -> Intent?) = app.onActivity { a ->
        val request = shadowOf(a).nextStartedActivityForResult.intent
        // Takes the last intent the activity started for a result and delivers reply(request) with
        // RESULT_OK. The caller chooses between returning a data URI and writing to EXTRA_OUTPUT
        // and returning null.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, reply(request))
    }

    /** Logs the admin in and opens "Tambah produk" from the drawer. */
    private fun openCreateForm() = startApp("admin").also {
        compose.waitForText("Dashboard Admin")
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText("Tambah produk") and hasClickAction()).performClick()
        compose.waitForText("Polo Motif") // meta's default category
    }

    /**
     * Returns the index-th editable field with that label, scrolled into view. Labels such as
     * Harga (Rp) repeat once per style block.
     */
    private fun field(label: String, index: Int = 0) =
        compose.onAllNodes(hasText(label) and hasSetTextAction())[index].performScrollTo()

    @Test
    fun createsAProductWithANewCategoryTwoStylesAndPhotos() {
        openCreateForm().use { app ->
            compose.onNodeWithText("Simpan produk").performScrollTo().performClick()
            // Saving the empty form must first complain about the missing name.
            compose.waitForText("Nama wajib diisi.")

            field("Nama produk").performTextInput("Kemeja Batik Tulis")
            // The new category is added from a small dialog, and the saved products later carry
            // its id.
            compose.onNodeWithContentDescription("Tambah kategori").performClick()
            compose.onNode(hasText("Nama kategori") and hasSetTextAction()).performTextReplacement("Batik")
            compose.onNodeWithText("Simpan").performClick()
            compose.waitForText("Batik")

            // Choosing two styles adds a SKU, price and size block for each. Index 0 is Pendek's
            // block and index 1 is Panjang's, as the assertions below confirm.
            compose.onNodeWithText("Pendek").performScrollTo().performClick()
            compose.onNodeWithText("Panjang").performScrollTo().performClick()
            field("SKU induk Pendek").performTextInput("KBT-PDK")
            field("Harga (Rp)", 0).performTextInput("120000")
            field("SKU induk Panjang").performTextInput("KBT-PJG")
            field("Harga (Rp)", 1).performTextInput("140000")
            // Size chips repeat per block: M at index 0 goes to Pendek, while L and XL at index 1
            // go to Panjang.
            compose.onAllNodesWithText("M")[0].performScrollTo().performClick()
            compose.onAllNodesWithText("L")[1].performScrollTo().performClick()
            compose.onAllNodesWithText("XL")[1].performScrollTo().performClick()

            // The gallery reply is a file URI pointing at a copy written to the cache.
            val picked = File(app().cacheDir, "gallery.jpg").apply { writeBytes(galleryJpeg) }
            compose.onAllNodesWithContentDescription("Galeri Depan")[0].performScrollTo().performClick()
            answer(app) { Intent().setData(Uri.fromFile(picked)) }
            // CAMERA is granted before the camera slot is tapped.
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
            compose.onAllNodesWithContentDescription("Kamera Belakang")[1].performScrollTo().performClick()
            // The camera reply writes the JPEG into the EXTRA_OUTPUT URI that the app supplied and
            // returns no data intent.
            answer(app) { request ->
                val out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                app().contentResolver.openOutputStream(out)!!.use { it.write(cameraJpeg) }
                null
            }
            // Two slots now show a new photo, one in each style block.
            compose.onAllNodesWithText("Hapus foto baru").fetchSemanticsNodes().let { assertEquals(2, it.size) }

            compose.onNodeWithText("Simpan produk").performScrollTo().performClick()
            compose.waitForText("Kemeja Batik Tulis Lengan Panjang")
            compose.onNodeWithText("KBT-PDK · stok 0", substring = true).assertExists()

            // Sorting by id puts Pendek first, as the assertions expect; destructuring fails if
            // fewer than two products exist.
            val (pendek, panjang) = products("Kemeja Batik Tulis").sortedBy { it.id }
            val batik = synchronized(StubBackend) { StubBackend.categories.single { it.name == "Batik" } }
            assertEquals(listOf("pendek", "KBT-PDK", 120000.0, listOf("M"), batik.id),
                listOf(pendek.style, pendek.sku, pendek.price, pendek.variants.map { it.size }, pendek.categoryId))
            assertEquals(listOf("panjang", "KBT-PJG", 140000.0, listOf("L", "XL"), batik.id),
                listOf(panjang.style, panjang.sku, panjang.price, panjang.variants.map { it.size }, panjang.categoryId))
            // Each style keeps only its own block's photo: Depan from the gallery for Pendek and
            // Belakang from the camera for Panjang.
            assertEquals(listOf("depan"), pendek.photos.keys.toList())
            assertArrayEquals(galleryJpeg, photo(pendek, "depan"))
            assertEquals(listOf("belakang"), panjang.photos.keys.toList())
            assertArrayEquals(cameraJpeg, photo(panjang, "belakang"))
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun photoSlotsKeepTheirWidthCapAndACameraShotAcrossRecreation() {
        openCreateForm().use { app ->
            // On a tablet the grid is 480 dp wide: a slot of (480 - 8) / 2 dp, then the 8 dp gap.
            fun left(icon: String) = compose.onAllNodesWithContentDescription(icon)[0].performScrollTo().fetchSemanticsNode().boundsInRoot.left
            // Bounds are in pixels, so dividing by density gives dp. The left edges must be 236 +
            // 8 = 244 dp apart, within 1 dp.
            assertEquals(244f, (left("Galeri Kanan") - left("Galeri Depan")) / app().resources.displayMetrics.density, 1f)

            // The activity is recreated while the camera app is open.
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
            compose.onAllNodesWithContentDescription("Kamera Belakang")[0].performScrollTo().performClick()
            // The answer below goes through the scenario after recreation, and the slot must still
            // end up showing the new photo.
            app.recreate()
            answer(app) { request ->
                val out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                app().contentResolver.openOutputStream(out)!!.use { it.write(cameraJpeg) }
                null
            }
            compose.waitForText("Hapus foto baru")
        }
    }

    @Test
    fun formRulesDecideWhatIsRequiredAndWhatIsSent() {
        StubBackend.ensureStarted()
        StubBackend.reset()
        runBlocking { app().container.authRepository.login("admin", "admin123") }
        // A view model is ready once its categories have loaded from the backend.
        fun newVm() = CreateProductViewModel(app().container.catalogRepository).also { vm -> await { vm.state.value.categories.isNotEmpty() } }
        // save works asynchronously. Waiting until saving is false returns that attempt's error,
        // or null when it passed.
        fun CreateProductViewModel.trySave(): String? {
            save()
            await { !state.value.saving }
            return state.value.error
        }

        // No style: the base SKU and price are required; the sizes go in the options' order.
        val plain = newVm()
        plain.onName("Kaos Uji")
        assertEquals("SKU dan harga jual wajib diisi.", plain.trySave())
        plain.onSku("KU"); plain.onPrice("50000")
        // The sizes are toggled L, S, M, M, so M cancels out and L and S remain. They are stored
        // as S, L.
        plain.toggleSize("L"); plain.toggleSize("S"); plain.toggleSize("M"); plain.toggleSize("M")
        // The result is ignored here; success is awaited through saved.
        plain.trySave()
        await { plain.state.value.saved }
        val kaos = products("Kaos Uji").single()
        assertEquals(listOf(null, "KU", 50000.0, listOf("S", "L")), listOf(kaos.style, kaos.sku, kaos.price, kaos.variants.map { it.size }))

        // Styles: each chosen one needs its own SKU, price and a size (checked Pendek, 3/4, Panjang);
        // the base fields are not used, and each style becomes its own product.
        val styled = newVm()
        styled.onName("Kemeja Uji"); styled.onSku("KMU"); styled.onPrice("1")
        // Pendek is toggled twice and ends off, leaving 3/4 and Panjang. With both still empty,
        // the 3/4 error is reported first.
        styled.togglePanjang(); styled.toggleTigaPerempat(); styled.togglePendek(); styled.togglePendek()
        assertEquals("Lengkapi data 3/4 (SKU, harga, min. 1 ukuran).", styled.trySave())
        styled.onTigaPerempatSku("KMU-34"); styled.onTigaPerempatPrice("80000"); styled.toggleTigaPerempatSize("M")
        styled.onPanjangSku("KMU-PJG"); styled.onPanjangPrice("90000")
        // Panjang now has a SKU and a price but no size, so it is the one refused.
        assertEquals("Lengkapi data Panjang (SKU, harga, min. 1 ukuran).", styled.trySave())
        styled.togglePanjangSize("XXL")
        styled.trySave()
        await { styled.state.value.saved }
        // Sorting by SKU puts KMU-34 before KMU-PJG.
        val made = products("Kemeja Uji").sortedBy { it.sku }.map { listOf(it.style, it.sku, it.price, it.variants.map { v -> v.size }) }
        assertEquals(listOf(listOf("tiga_perempat", "KMU-34", 80000.0, listOf("M")), listOf("panjang", "KMU-PJG", 90000.0, listOf("XXL"))), made)
        // The base SKU typed at the start never becomes a product once styles are chosen.
        assertTrue(synchronized(StubBackend) { StubBackend.products.none { it.sku == "KMU" } })
    }

    /** Runs the main looper (where the view model's work resumes) until [done]. */
    private fun await(done: () -> Boolean) {
        // Polls for up to 10 s and fails with timed out.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the queued main-looper tasks, and the sleep gives background work time
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
