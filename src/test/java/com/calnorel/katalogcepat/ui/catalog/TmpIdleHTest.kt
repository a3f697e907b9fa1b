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

@RunWith(RobolectricTestRunner::class)
class TmpIdleHTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var advance = true

    private fun diag(): String {
        fun fields(o: Any): List<Pair<String, Any?>> { val out = mutableListOf<Pair<String, Any?>>(); var c: Class<*>? = o.javaClass; while (c != null) { c.declaredFields.forEach { f -> runCatching { f.isAccessible = true; out += f.name to f.get(o) } }; c = c.superclass }; return out }
        val env = fields(compose).firstOrNull { it.second?.javaClass?.name?.contains("Environment") == true }?.second ?: return "no env: " + fields(compose).map { it.first + ":" + it.second?.javaClass?.name }
        val res = fields(env).firstOrNull { it.second?.javaClass?.simpleName == "ComposeIdlingResource" }?.second ?: return "no res: " + fields(env).map { it.first }
        val m = res.javaClass.getMethod("getDiagnosticMessageIfBusy")
        return "idleNow=" + res.javaClass.getMethod("isIdleNow").invoke(res) + " " + fields(res).filter { it.second is Boolean }.toString() + " msg=" + m.invoke(res)
    }

    private fun idle(tag: String) {
        try { compose.waitForIdle(); println("IDLE-OK $tag adv=$advance w=${com.calnorel.katalogcepat.app().resources.configuration.screenWidthDp}") } catch (e: Throwable) { println("IDLE-FAIL $tag adv=$advance w=${com.calnorel.katalogcepat.app().resources.configuration.screenWidthDp} ${e.javaClass.simpleName}"); println("DIAG " + diag()) }
    }

    private fun open(focus: Boolean) { try { open2(focus) } catch (e: Throwable) { println("IDLE-THROW " + e.javaClass.simpleName + " " + e.stackTrace.firstOrNull { it.className.contains("TmpIdle") }) } }
    private fun open2(focus: Boolean) {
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
        if (advance) repeat(8) { compose.mainClock.advanceTimeByFrame() }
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

    @Config(qualifiers = "w411dp-h914dp") @Test fun c_411() = open(false)
}
