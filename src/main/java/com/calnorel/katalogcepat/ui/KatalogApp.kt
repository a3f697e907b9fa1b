/*
 * Builds the app's two-level navigation. An outer NavHost picks between login and a logged-in
 * shell from the stored session. The shell wraps a drawer, a top bar and an inner NavHost whose
 * start route depends on the user's catalog access and division. One WarehouseMapViewModel is
 * created at shell level and shared by both map destinations, the top bar and back handling, so
 * the map selection survives switching between the two map routes. The top-level helpers guard
 * role-restricted screens and define how the map is left: back first clears the selection, then
 * returns to home.
 */
package com.calnorel.katalogcepat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.calnorel.katalogcepat.AppContainer
import com.calnorel.katalogcepat.ui.shell.AppDrawerContent
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapUiState
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapViewModel
import kotlinx.coroutines.launch

@Composable
fun KatalogApp(container: AppContainer) {
    val navController = rememberNavController()
    // Remembered without keys, so the start route is decided once per composition of KatalogApp.
    // If isLoggedIn throws, runCatching turns that into false and the app starts at "login".
    val startRoute =
        remember {
            if (runCatching { container.sessionStore.isLoggedIn() }.getOrDefault(false)) "main" else "login"
        }

    NavHost(navController = navController, startDestination = startRoute) {
        composable("login") {
            LoginEntry(
                navController = navController,
                container = container,
            )
        }
        composable("main") {
            LoggedInShell(container = container, onLogout = {
                // Clears the stored token and role, so a later start opens "login".
                container.authRepository.logout()
                navController.navigate("login") {
                    // Removing "main" inclusively means back from login cannot return to the
                    // logged-in shell. launchSingleTop keeps a second login entry from stacking
                    // up.
                    popUpTo("main") { inclusive = true }
                    launchSingleTop = true
                }
            })
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoggedInShell(
    container: AppContainer,
    onLogout: () -> Unit,
) {
    // This is a separate controller from the outer one, so the shell's routes exist only inside
    // this inner graph.
    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // The home route is also the inner start destination and the target of every guard and map
    // exit. For example, a user without catalog access whose division is "WAREHOUSE" gets
    // "module/gudang", because the comparison ignores case. Any other division falls back to
    // "dashboard".
    val home =
        if (container.sessionStore.canAccessCatalog()) {
            "dashboard"
        } else {
            when {
                container.sessionStore.division.equals("warehouse", ignoreCase = true) -> "module/gudang"
                container.sessionStore.division.equals("pengiriman", ignoreCase = true) -> "module/pengiriman"
                else -> "dashboard"
            }
        }

    // Closes the drawer and opens the target route unless it is already shown.
    fun navigateFromDrawer(target: String) {
        // close() suspends, so it is launched in the shell scope. It runs before the equality
        // check, so tapping the current item only closes the drawer.
        scope.launch { drawerState.close() }
        if (target == currentRoute) {
            return
        }
        // Popping to home non-inclusively, with no saved state, keeps home as the only entry under
        // the target. Back from any drawer destination therefore returns to home. restoreState =
        // false always opens the target fresh.
        nav.navigate(target) {
            popUpTo(home) {
                saveState = false
                inclusive = false
            }
            launchSingleTop = true
            restoreState = false
        }
    }

    // The ViewModel belongs to the owner in scope here, the outer "main" entry rather than an
    // inner destination. Both map routes therefore get the same instance. The factory is
    // remembered so it is not rebuilt on recomposition.
    val mapVm: WarehouseMapViewModel = viewModel(
        factory = remember {
            WarehouseMapViewModel.factory(
                container.warehouseMapRepository,
                container.catalogRepository,
            )
        },
    )
    // Until the inner graph reports a destination, currentRoute is null and the title falls to
    // "Nusa Niaga". The module routes show "Dashboard" because they act as home for non-catalog
    // users.
    val topTitle =
        when {
            currentRoute == "dashboard" -> "Dashboard"
            // destination.route holds the pattern, e.g. "detail/{productId}", so prefix checks are used
            // instead of equality.
            currentRoute == "catalog" ||
                currentRoute?.startsWith("detail/") == true ||
                currentRoute?.startsWith("edit/") == true -> "Kelola produk"
            currentRoute == "create" -> "Tambah produk"
            currentRoute == "printer" -> "Printer label"
            currentRoute == "warehouse-map" -> "Setting map gudang"
            currentRoute == "warehouse-map-view" -> "Map gudang"
            currentRoute == "module/gudang" || currentRoute == "module/pengiriman" -> "Dashboard"
            else -> "Nusa Niaga"
        }
    // True on either map route. It disables the drawer swipe gesture and installs the custom back
    // behaviour below.
    val mapHomeFullScreen =
        currentRoute == "warehouse-map" || currentRoute == "warehouse-map-view"
    val mapUi = mapVm.state.collectAsStateWithLifecycle()

    // The BackHandler is composed only on map screens. Elsewhere, system back uses the inner
    // NavHost's default pop.
    if (mapHomeFullScreen) {
        BackHandler {
            // mapHomeFullScreen is always true inside this branch, so mapBack decides only on the
            // current selection.
            mapBack(mapHomeFullScreen, mapVm, mapUi, nav, home)
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = !mapHomeFullScreen,
        drawerContent = {
            AppDrawerContent(
                sessionStore = container.sessionStore,
                currentRoute = currentRoute,
                onNavigate = { navigateFromDrawer(it) },
                onLogout = { scope.launch { drawerState.close() }; onLogout() },
            )
        },
    ) {
        Scaffold(
            topBar = {
                LoggedInShellContent(
                    topTitle,
                    mapHomeFullScreen,
                    mapUi,
                    mapVm,
                    nav,
                    home,
                    scope,
                    drawerState,
                ).invoke()
            },
        ) { innerPadding: PaddingValues ->
            NavHost(
                navController = nav,
                startDestination = home,
                modifier = Modifier.padding(innerPadding),
            ) {
                composable(Routes.Dashboard) {
                    LoggedInShellDashboard(container).invoke(this, it)
                }
                composable(Routes.Gudang) {
                    LoggedInDashboardWarehouseRoute(it, container)
                }
                composable(Routes.Pengiriman) {
                    LoggedInDashboardShippingRoute(it, container)
                }
                composable(Routes.Catalog) {
                    LoggedInCatalogRoute(it, container, nav, home)
                }
                composable(Routes.Printer) {
                    PrinterSettingsDestination(container, nav, home).invoke(this, it)
                }
                composable(Routes.WarehouseMap) {
                    WarehouseMapDestination(container, nav, home, mapVm).invoke(this, it)
                }
                composable(Routes.WarehouseMapView) {
                    LoggedInWarehouseMapRoute(it, container, nav, home, mapVm)
                }
                // Declaring LongType makes the productId segment parse as a Long. The argument
                // reaches the destination as a number, not a string.
                composable(
                    Routes.Edit,
                    arguments = listOf(navArgument("productId") { type = NavType.LongType }),
                ) {
                    EditProductDestination(container, nav, home).invoke(this, it)
                }
                composable(
                    Routes.Detail,
                    arguments = listOf(navArgument("productId") { type = NavType.LongType }),
                ) {
                    ProductDetailDestination(container, nav, home, it)
                }
                composable(Routes.Create) {
                    CreateProductDestination(container, nav, home, it)
                }
            }
        }
    }
}

// Sends users without catalog access back to their home route.
fun requireAdminOrLeave(
    container: AppContainer,
    navController: NavHostController,
    homeRoute: String,
) {
    // Navigating to home while popping home inclusively replaces the home entry and drops
    // everything above it, including the guarded screen. Back then cannot reopen that screen.
    if (!container.sessionStore.canAccessCatalog()) {
        navController.navigate(homeRoute) {
            popUpTo(homeRoute) { inclusive = true }
            launchSingleTop = true
        }
    }
}

// Sends users who may not view the warehouse map back to their home route.
fun requireWarehouseMapViewOrLeave(
    container: AppContainer,
    navController: NavHostController,
    homeRoute: String,
) {
    // Uses the same pop-and-replace as requireAdminOrLeave, gated on canViewWarehouseMap instead
    // of catalog access.
    if (!container.sessionStore.canViewWarehouseMap()) {
        navController.navigate(homeRoute) {
            popUpTo(homeRoute) { inclusive = true }
            launchSingleTop = true
        }
    }
}

// Pops back to the home route, or navigates there when it is not on the back stack.
fun leaveMapToHome(navController: NavHostController, homeRoute: String) {
    // popBackStack returns false when home is not on the back stack. In that case home is opened
    // directly, replacing any existing home entry.
    if (!navController.popBackStack(homeRoute, inclusive = false)) {
        navController.navigate(homeRoute) {
            popUpTo(homeRoute) { inclusive = true }
            launchSingleTop = true
        }
    }
}

// On a map screen, back first clears the selected node, then leaves the map.
fun mapBack(
    onMapScreen: Boolean,
    warehouseMapVm: WarehouseMapViewModel,
    mapUi: State<WarehouseMapUiState>,
    navController: NavHostController,
    homeRoute: String,
) {
    // For example, with a node selected the first back press calls select(null) and stays on the
    // map. The next press, with selectedId null, leaves to home.
    if (onMapScreen && mapUi.value.selectedId != null) {
        warehouseMapVm.select(null)
    } else {
        leaveMapToHome(navController, homeRoute)
    }
}
