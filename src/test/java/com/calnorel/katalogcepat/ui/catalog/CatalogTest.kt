/*
 * Drives the product list as admin. It opens Kelola produk from the drawer, checks the list rows,
 * filters them with the search box, and opens one product's detail. It then makes the stub backend
 * forget every token and checks the error shown when the list loads again after back.
 */
package com.calnorel.katalogcepat.ui.catalog

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun listsSearchesOpensAProductAndShowsARefusal() {
        startApp("admin").use { app ->
            compose.waitForText("Dashboard Admin")
            compose.onRoot().performTouchInput { swipeRight() }
            compose.onNode(hasText("Kelola produk") and hasClickAction()).performClick()
            compose.waitForText("Kaos Polos Hitam")
            // A row joins SKU, stock and price, and the substring match leaves the formatted
            // amount out of the check.
            compose.onNodeWithText("KFM · stok 7 · Rp", substring = true).assertExists()
            compose.onNodeWithText("Polo Batik Parang Lengan Pendek").assertExists()

            // The list screen's only text field is the search box.
            compose.onNode(hasSetTextAction()).performTextInput("flanel")
            // The wait ends once a product not matching flanel has left the list; only then is the
            // other non-match checked.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Kaos Polos Hitam").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Polo Batik Parang Lengan Pendek").assertDoesNotExist()
            compose.onNodeWithText("Kemeja Flanel Merah").performClick()
            compose.waitForText("Stok sistem: 7")

            // Back on the list it is fetched again; an expired token now gets the repository's message.
            synchronized(StubBackend) { StubBackend.tokens.clear() }
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The list's reload fails on the cleared token, and the screen must show this text.
            compose.waitForText("Sesi berakhir atau bukan Admin. Login ulang.")
        }
    }
}
