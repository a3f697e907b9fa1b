package com.calnorel.katalogcepat

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.backend.StubBackend

fun app(): KatalogCepatApp = ApplicationProvider.getApplicationContext()

/**
 * Resets the stand-in backend (then runs [prepare] on it), logs [user] in through AuthRepository when given
 * (a stored session, as after a login), then launches MainActivity the way Android does. Surefire points
 * BuildConfig at the stand-in.
 */
fun startApp(
    user: String? = null,
    password: String = "${user}123",
    prepare: () -> Unit = {},
): ActivityScenario<MainActivity> {
    forgetFileProviderRoots()
    StubBackend.ensureStarted()
    StubBackend.reset()
    prepare()
    if (user != null) runBlocking { app().container.authRepository.login(user, password) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** FileProvider caches its roots statically: each test's app has a new cache folder. */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
    synchronized(cache) { cache.clear() }
}

/** Waits (the app works against the stand-in on background threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
