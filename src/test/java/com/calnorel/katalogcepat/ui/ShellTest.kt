/*
 * Checks the navigation shell: which home and drawer entries each role sees, that the admin drawer
 * reaches every screen, and how the route guards and map back handling behave. openDrawerEntry
 * swipes the drawer open and taps the clickable entry with a label. waitForTitle waits for a
 * non-clickable node with the same text, so it matches the top bar and not the drawer. back fires
 * the activity's back dispatcher. The guard test skips the UI and calls the guard and back
 * functions directly on a hand-built NavHostController.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.runtime.State
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ActivityScenario
import com.calnorel.katalogcepat.MainActivity
import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.startApp
import com.calnorel.katalogcepat.waitForText
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapUiState
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openDrawerEntry(label: String) {
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    }

    // The top bar title is plain text; the drawer entry of the same label is clickable.
    private fun waitForTitle(title: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(title) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The dispatcher is called inside onActivity, on the activity the scenario currently holds.
     */
    private fun back(app: ActivityScenario<MainActivity>) = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun eachRoleLandsOnItsHome() {
        startApp("owner").use {
            compose.waitForText("Dashboard Owner")
            compose.waitForText("MENU OWNER")
            // Zero matching nodes means the entry is absent from the whole tree, drawer included.
            assertEquals(0, compose.onAllNodes(hasText("Tambah produk")).fetchSemanticsNodes().size)
        }
        startApp("kirim").use {
            compose.waitForText("Dashboard Pengiriman")
            assertEquals(0, compose.onAllNodes(hasText("Map gudang")).fetchSemanticsNodes().size)
        }
        startApp("gudang").use {
            compose.waitForText("Dashboard Gudang")
            openDrawerEntry("Map gudang")
            waitForTitle("Map gudang")
            // Back from the map must land on the home screen, whose top bar title is Dashboard.
            back(it)
            waitForTitle("Dashboard")
        }
    }

    @Test
    fun adminDrawerOpensEveryScreen() {
        startApp("admin").use {
            compose.waitForText("Dashboard Admin")
            // These three screens are opened one after another straight from the drawer, with no
            // back in between.
            for (label in listOf("Tambah produk", "Kelola produk", "Printer label")) {
                openDrawerEntry(label)
                waitForTitle(label)
            }
            // Each map screen is left with back, which must return to the dashboard before the
            // next entry is opened.
            for (label in listOf("Setting map gudang", "Map gudang")) {
                openDrawerEntry(label)
                waitForTitle(label)
                back(it)
                waitForTitle("Dashboard")
            }
        }
    }

    @Test
    fun guardsAndMapBack() {
        StubBackend.ensureStarted()
        StubBackend.reset()
        val container = app().container
        val home = Routes.Gudang
        // The controller has only the Compose navigator and three empty destinations, with home as
        // the start, so the guards run without any screen content.
        val nav = NavHostController(app()).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = home) {
                listOf(home, Routes.Catalog, Routes.WarehouseMapView).forEach { composable(it) {} }
            }
        }
        fun route() = nav.currentDestination?.route
        // Each login replaces the session that the guards read from the container.
        fun login(user: String) = runBlocking { container.authRepository.login(user, "${user}123") }

        login("gudang")
        nav.navigate(Routes.Catalog)
        // The warehouse user is not admin, so the catalog guard sends the controller back to home,
        // while the map guard lets it stay on the map.
        requireAdminOrLeave(container, nav, home)
        assertEquals(home, route())
        nav.navigate(Routes.WarehouseMapView)
        requireWarehouseMapViewOrLeave(container, nav, home)
        assertEquals(Routes.WarehouseMapView, route())

        login("admin")
        nav.navigate(Routes.Catalog)
        requireAdminOrLeave(container, nav, home)
        assertEquals(Routes.Catalog, route())

        login("kirim")
        nav.navigate(Routes.WarehouseMapView)
        // Delivery may not view the map, so this guard leaves to home.
        requireWarehouseMapViewOrLeave(container, nav, home)
        assertEquals(home, route())

        // Back on a map: a selected rack is cleared first, the next back leaves to home.
        val vm = WarehouseMapViewModel(container.warehouseMapRepository, container.catalogRepository)
        // The view model reads the stub backend through the container's repositories. mapUi
        // re-reads vm.state on every access, so mapBack always sees the current selection.
        val mapUi = object : State<WarehouseMapUiState> {
            override val value get() = vm.state.value
        }
        nav.navigate(Routes.WarehouseMapView)
        // Selecting a rack gives the first back something to clear.
        vm.select(7L)
        mapBack(true, vm, mapUi, nav, home)
        assertNull(vm.state.value.selectedId)
        assertEquals(Routes.WarehouseMapView, route())
        mapBack(true, vm, mapUi, nav, home)
        assertEquals(home, route())

        // Home not on the stack: it is pushed fresh.
        nav.navigate(Routes.Catalog) { popUpTo(home) { inclusive = true } }
        // popUpTo(home) with inclusive just removed home from the stack, so leaveMapToHome cannot
        // simply pop back to it.
        leaveMapToHome(nav, home)
        assertEquals(home, route())
    }
}
