package com.calnorel.katalogcepat.ui.warehouse

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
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
@Config(qualifiers = "w411dp-h891dp")
class WhDebugTest {
    @get:Rule val compose = createEmptyComposeRule()
    private fun open(entry: String) {
        IdlingPolicies.setMasterPolicyTimeout(8, TimeUnit.SECONDS)
        compose.waitForText("Dashboard", substring = true)
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText(entry) and hasClickAction()).performClick()
        compose.waitForText("Gudang Utama")
    }
    private fun probe(tag: String) {
        for (i in 0 until 4) {
            Thread.sleep(500)
            val ok = runCatching { compose.waitForIdle() }.isSuccess
            println("DBG $tag idle[$i]=$ok")
        }
    }
    @Test fun a_adminView() { startApp("admin").use { open("Map gudang"); probe("adminView") } }
    @Test fun b_adminSettings() { startApp("admin").use { open("Setting map gudang"); probe("adminSettings") } }
    @Test fun c_gudangView() { startApp("gudang").use { open("Map gudang"); probe("gudangView") } }
}
