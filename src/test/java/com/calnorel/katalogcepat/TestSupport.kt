package com.calnorel.katalogcepat

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.backend.StubBackend

fun app(): KatalogCepatApp = ApplicationProvider.getApplicationContext()

/**
 * Resets the stand-in backend, logs [user] in through AuthRepository when given (a stored session, as after
 * a login), then launches MainActivity the way Android does. Surefire points BuildConfig at the stand-in.
 */
fun startApp(user: String? = null, password: String = "${user}123"): ActivityScenario<MainActivity> {
    StubBackend.ensureStarted()
    StubBackend.reset()
    if (user != null) runBlocking { app().container.authRepository.login(user, password) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Waits (the app works against the stand-in on background threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
