/*
 * Robolectric tests of the in-app update offer, driven by StubBackend's update feed.
 * launchWithFeed sets the feed through startApp. The first test offers a feed with a higher
 * versionCode, downloads it, and checks that the installer intent serves StubBackend's APK bytes
 * through the app's file provider. The second checks that an equal feed or no feed offers nothing,
 * and that without install permission the download tap opens the unknown-sources settings instead.
 */
package com.calnorel.katalogcepat.ui.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.calnorel.katalogcepat.BuildConfig
import com.calnorel.katalogcepat.MainActivity
import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The feed is assigned in the block given to startApp. A null feed makes StubBackend's feed
     * route answer 404.
     */
    private fun launchWithFeed(feed: StubBackend.Feed?): ActivityScenario<MainActivity> =
        startApp { StubBackend.feed = feed }

    private fun waitForFeedRead() {
        // StubBackend logs every request in calls, so a request for the feed path shows that the
        // app has asked for it.
        compose.waitUntil(10_000) { StubBackend.calls.any { it.contains("/updates/android/katalog-cepat.json") } }
        compose.waitForText("Username", substring = true)
        Thread.sleep(1_000) // the answer is read on an IO thread
        // waitForIdle then settles the UI, so the missing offer is checked only after the answer
        // could have shown one.
        compose.waitForIdle()
    }

    @Test
    fun newerFeedIsOfferedDownloadedAndInstalled() {
        // VERSION_CODE + 1 is newer than the running build, so an offer is expected, with the
        // notes shown as given.
        val feed = StubBackend.Feed(BuildConfig.VERSION_CODE + 1, "1.9.0", "Perbaikan cetak label")
        // Installs from this app are allowed here, so Unduh downloads the APK instead of opening
        // the permission settings as in the second test.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        launchWithFeed(feed).use {
            compose.waitForText("Update tersedia")
            compose.onNodeWithText("Versi 1.9.0", substring = true).assertExists()
            compose.onNodeWithText("Perbaikan cetak label").assertExists()
            compose.onNodeWithText("Unduh").performClick()
            compose.waitForText("Buka installer")
            compose.onNodeWithText("Buka installer").performClick()
            // The installer must be opened with a view intent of the APK type on a content Uri
            // from the app's file provider.
            val intent = shadowOf(app()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("${app().packageName}.fileprovider", intent.data!!.authority)
            // Reading through the content resolver must give the bytes served at apkUrl, which
            // default to fakeApk of the version name.
            val apk = app().contentResolver.openInputStream(intent.data!!)!!.use { s -> s.readBytes() }
            assertArrayEquals(feed.apk, apk)
        }
    }

    @Test
    fun sameOrNoFeedShowsNothingAndMissingPermissionOpensSettings() {
        // Two cases, neither of which may offer an update: a feed equal to the running version,
        // and no feed at all (404).
        for (feed in listOf(StubBackend.Feed(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME), null)) {
            launchWithFeed(feed).use {
                waitForFeedRead()
                assertEquals(0, compose.onAllNodes(hasText("Update tersedia")).fetchSemanticsNodes().size)
            }
        }
        // Install permission is not granted in this test, so Unduh must lead to the
        // unknown-sources settings.
        launchWithFeed(StubBackend.Feed(BuildConfig.VERSION_CODE + 1, "1.9.0")).use {
            compose.waitForText("Update tersedia")
            compose.onNodeWithText("Unduh").performClick()
            compose.waitForIdle()
            val intent = shadowOf(app()).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
            // The package Uri points the settings page at this app.
            assertEquals("package:${app().packageName}", intent.dataString)
            // Only the settings intent was started; no installer followed it.
            assertNull(shadowOf(app()).nextStartedActivity)
            // The offer stays on screen after the redirect.
            compose.waitForText("Update tersedia")
        }
    }
}
