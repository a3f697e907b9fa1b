package com.calnorel.katalogcepat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test run): launches MainActivity in Robolectric against the
 * stand-in backend, logged in as -Dkatalog.user when given, and saves the screen's text to target/screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        startApp(System.getProperty("katalog.user")?.takeIf { it.isNotBlank() })
        compose.mainClock.advanceTimeBy(3_000)
        Thread.sleep(2_000)
        compose.waitForIdle()
        val screen = compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
        File("target/screen.txt").apply { parentFile.mkdirs() }.writeText(screen)
        println(screen)
    }
}
