package com.calnorel.katalogcepat.ui.catalog

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.test.espresso.IdlingPolicies
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h914dp")
@RunWith(RobolectricTestRunner::class)
class TmpIdleHTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun idle(tag: String) {
        try { compose.waitForIdle(); println("IDLE-OK $tag") } catch (e: Throwable) { println("IDLE-FAIL $tag ${e.javaClass.simpleName}") }
    }

    private fun open(focus: Boolean) {
        IdlingPolicies.setMasterPolicyTimeout(6, TimeUnit.SECONDS)
        IdlingPolicies.setIdlingResourceTimeout(6, TimeUnit.SECONDS)
        startApp("admin")
        compose.waitForText("Dashboard Admin")
        idle("dashboard")
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText("Tambah produk") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("EOS R50 Depan").fetchSemanticsNodes().isNotEmpty() }
        idle("create")
        Thread.sleep(1000)
        idle("create+1s")
        compose.onAllNodesWithContentDescription("EOS R50 Depan")[0].performScrollTo()
        idle("scrolled")
        compose.onAllNodesWithContentDescription("EOS R50 Depan")[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Ambil foto EOS R50")
        idle("dialog")
        compose.onNodeWithText("Cara WiFi atau tombol API").performSemanticsAction(SemanticsActions.OnClick)
        repeat(6) {
            Thread.sleep(300)
            val n = compose.onAllNodes(isDialog()).fetchSemanticsNodes()
            val t = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            val b = compose.onAllNodes(hasText("Cari API")).fetchSemanticsNodes()
            println("BOUNDS ${n.map { it.boundsInRoot }} field=${t.map { it.boundsInRoot }} btn=${b.map { it.boundsInRoot }}")
        }
        idle("dialog-open")
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        if (focus) field.performTextReplacement("127.0.0.1:1")
        else field.performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("127.0.0.1:1")) }
        idle("typed")
        Thread.sleep(1500)
        idle("typed+1.5s")
        compose.onNodeWithText("Cari API").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Belum dapat koneksi API")
        idle("searched")
        Thread.sleep(1500)
        idle("searched+1.5s")
    }

    @Test fun b_noFocus() = open(false)
}
