package com.calnorel.katalogcepat.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpDebugTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun dbg() {
        startApp()
        compose.waitForText("Username")
        compose.onNodeWithText("Username").performTextInput("admin")
        compose.onNodeWithText("Password").performTextInput("salah")
        println(compose.onRoot(useUnmergedTree = false).printToString(maxDepth = 100))
        compose.onNodeWithText("Masuk").performClick()
        Thread.sleep(3000)
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = false).printToString(maxDepth = 100))
    }
}
