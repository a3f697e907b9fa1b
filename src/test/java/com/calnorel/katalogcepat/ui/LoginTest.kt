/*
 * Covers login both through the Compose UI and through the auth repository against the stub
 * backend. The UI tests start the activity with startApp and wait for texts to appear. The rule
 * test calls the repository under runBlocking and reads the shared session store after each call.
 * Together they cover a wrong then right password, refusals by account state and role, what each
 * role's session may reach, and logout both in the session and across an activity restart.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun loginScreenShowsTheErrorThenOpensTheShell() {
        startApp()
        compose.waitForText("Username")
        compose.onNodeWithText("Username").performTextInput("admin")
        compose.onNodeWithText("Password").performTextInput("salah")
        compose.onNodeWithText("Masuk").performClick()
        compose.waitForText("Username atau password salah.")
        // The field still holds the wrong password, so it is replaced rather than typed into,
        // which would append.
        compose.onNodeWithText("Password").performTextReplacement("admin123")
        compose.onNodeWithText("Masuk").performClick()
        compose.waitForText("Dashboard Admin")
    }

    @Test
    fun loginErrorsAndRoleRules() {
        // Starting the stub server and resetting its data keeps earlier tests' logins and edits
        // from leaking into these checks.
        StubBackend.ensureStarted()
        StubBackend.reset()
        val session = app().container.sessionStore
        // Returns null on success, otherwise the thrown message. The password is the trimmed name
        // plus 123, so " owner " is sent with owner123.
        fun login(user: String) = runCatching {
            runBlocking { app().container.authRepository.login(user, "${user.trim()}123") }
        }.exceptionOrNull()?.message

        // nonaktif is refused for its account state and keuangan for its role, and neither refusal
        // leaves a session behind.
        assertEquals("Akun tidak aktif.", login("nonaktif"))
        assertEquals("Aplikasi ini hanya untuk Admin, Owner, Gudang, atau Pengiriman.", login("keuangan"))
        assertFalse(session.isLoggedIn())

        // The padded user name is still accepted, and the session becomes the owner's: catalog
        // access and catalog stock opname, but not admin.
        assertNull(login(" owner "))
        assertTrue(session.canAccessCatalog() && !session.isAdmin && session.canCatalogStockOpname)
        assertEquals("Pemilik Toko", session.userName)

        // Each login replaces the previous session: the warehouse user gets the warehouse map but
        // not the catalog.
        assertNull(login("gudang"))
        assertEquals("warehouse", session.division)
        assertTrue(!session.canAccessCatalog() && session.canViewWarehouseMap())

        // The delivery role reaches neither the catalog nor the warehouse map.
        assertNull(login("kirim"))
        assertTrue(!session.canAccessCatalog() && !session.canViewWarehouseMap())

        // Logout clears only the session; the chosen printer stays, and a blank token is no login.
        session.printerAddress = "00:11:22:33:44:55"
        app().container.authRepository.logout()
        assertFalse(session.isLoggedIn() || session.canViewWarehouseMap())
        assertEquals("00:11:22:33:44:55", session.printerAddress)
        session.token = " "
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun logoutReturnsToLoginAndARestartStaysLoggedOut() {
        // startApp with a user name leads straight to that user's dashboard, with no typing on the
        // login form.
        val first = startApp("admin")
        compose.waitForText("Dashboard Admin")
        // The drawer opens with a swipe from the left, and the Keluar entry is scrolled into view
        // before the tap.
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText("Keluar") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Username")
        assertNull(app().container.sessionStore.token)
        // Closing the scenario and launching a fresh activity must show the login form again,
        // because the cleared token is what the next start reads.
        first.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Username")
    }
}
