package com.calnorel.katalogcepat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.calnorel.katalogcepat.AppContainer
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapViewModel
import kotlinx.coroutines.launch

@Composable
fun KatalogApp(container: AppContainer) {
    val navController = rememberNavController()
    val startRoute =
        remember {
            // runCatching turns any failure while reading the session into "not logged in", so a
            // broken store starts at the login route. remember evaluates this once, so a later
            // session change does not switch the start route.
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
                navController.navigate("login") {
                    // Removing "main" along with everything above it means back from the login
                    // screen cannot return to the logged-in shell.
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
    // This controller is separate from the outer one that holds "login" and "main". Inner routes
    // are resolved only here, and logout goes through onLogout to the outer controller.
    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // Users with catalog access start at "dashboard". Others start by division, compared
    // case-insensitively. A null or unmatched division falls back to "dashboard", because the
    // nullable equals returns false for null.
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

    // Sends users without catalog access back to their home route.
    fun requireAdminOrLeave() {
        if (!container.sessionStore.canAccessCatalog()) {
            nav.navigate(home) {
                popUpTo(home) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Sends users who may not view the warehouse map back to their home route.
    fun requireWarehouseMapViewOrLeave() {
        if (!container.sessionStore.canViewWarehouseMap()) {
            nav.navigate(home) {
                popUpTo(home) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Pops back to the home route, or navigates there when it is not on the back stack.
    fun leaveMapToHome() {
        // popBackStack returns false when home is not on the back stack. In that case home is
        // pushed fresh instead.
        if (!nav.popBackStack(home, inclusive = false)) {
            nav.navigate(home) {
                popUpTo(home) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Closes the drawer and opens the target route unless it is already shown.
    fun navigateFromDrawer(target: String) {
        // The drawer close is launched before the early return, so tapping the current route still
        // closes the drawer.
        scope.launch { drawerState.close() }
        if (target == currentRoute) {
            return
        }
        nav.navigate(target) {
            // Popping to home, while keeping it, leaves at most home plus one drawer target on the
            // stack. saveState and restoreState are both false, so each drawer target opens
            // without earlier per-screen state.
            popUpTo(home) {
                saveState = false
                inclusive = false
            }
            launchSingleTop = true
            restoreState = false
        }
    }

    // This ViewModel belongs to the owner of the outer "main" entry, not to an inner route. The
    // catalog, edit and both map screens therefore share one map state and selection. remember
    // keeps the same factory instance across recompositions.
    val mapVm: WarehouseMapViewModel = viewModel(
        factory = remember {
            WarehouseMapViewModel.factory(
                container.warehouseMapRepository,
                container.catalogRepository,
            )
        },
    )
    val topTitle =
        when {
            currentRoute == "dashboard" -> "Dashboard"
            // destination.route holds the pattern, e.g. "detail/{id}", so prefix checks are used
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
    // On both map routes the standard top bar is replaced, and drawer swipe gestures are disabled.
    // The drawer then opens only through the menu button.
    val mapHomeFullScreen =
        currentRoute == "warehouse-map" || currentRoute == "warehouse-map-view"
    val gwmState by mapVm.state.collectAsStateWithLifecycle()

    // On a map screen, back first clears the selected node, then leaves the map.
    fun mapBack() {
        // Back is handled in two steps. The first press clears a selected node, and a later press
        // leaves the map.
        if (mapHomeFullScreen && gwmState.selectedId != null) {
            mapVm.select(null)
        } else {
            leaveMapToHome()
        }
    }

    // The handler is added only on map routes. Elsewhere back goes to the inner NavHost.
    if (mapHomeFullScreen) {
        BackHandler {
            mapBack()
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = !mapHomeFullScreen,
        drawerContent = {
            ModalDrawerSheet {
                // Detail and edit screens have no drawer item of their own, so "Kelola produk" is
                // highlighted for them.
                val drawerHighlightRoute =
                    if (currentRoute?.startsWith("detail/") == true || currentRoute?.startsWith("edit/") == true) {
                        "catalog"
                    } else {
                        currentRoute
                    }
                // A null username is shown as "Pengguna". A null division is shown as an empty
                // line.
                Text(
                    text = container.sessionStore.username ?: "Pengguna",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 4.dp),
                )
                Text(
                    text = container.sessionStore.division ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                )
                Spacer(Modifier.height(14.dp))
                val isAdmin = container.sessionStore.canAccessCatalog()
                if (isAdmin) {
                    NavigationDrawerItem(
                        label = { Text("Dashboard") },
                        selected = drawerHighlightRoute == "dashboard",
                        onClick = { navigateFromDrawer("dashboard") },
                    )
                    NavigationDrawerItem(
                        label = { Text("Kelola produk") },
                        selected = drawerHighlightRoute == "catalog",
                        onClick = { navigateFromDrawer("catalog") },
                    )
                    NavigationDrawerItem(
                        label = { Text("Tambah produk") },
                        selected = drawerHighlightRoute == "create",
                        onClick = { navigateFromDrawer("create") },
                    )
                    NavigationDrawerItem(
                        label = { Text("Printer label") },
                        selected = drawerHighlightRoute == "printer",
                        onClick = { navigateFromDrawer("printer") },
                    )
                    NavigationDrawerItem(
                        label = { Text("Setting map gudang") },
                        selected = drawerHighlightRoute == "warehouse-map",
                        onClick = { navigateFromDrawer("warehouse-map") },
                    )
                    NavigationDrawerItem(
                        label = { Text("Map gudang") },
                        selected = drawerHighlightRoute == "warehouse-map-view",
                        onClick = { navigateFromDrawer("warehouse-map-view") },
                    )
                } else {
                    Text(
                        text = "Menu dashboard dan kelola produk hanya untuk divisi admin.",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The close is launched in the shell's scope, and onLogout runs right after it
                // without waiting for the close to finish.
                NavigationDrawerItem(
                    label = { Text("Keluar") },
                    selected = false,
                    onClick = { scope.launch { drawerState.close() }; onLogout() },
                )
                Spacer(Modifier.height(12.dp))
            }
        },
    ) {
        Scaffold(
            topBar = {
                if (!mapHomeFullScreen) {
                    TopAppBar(
                        title = { Text(text = topTitle) },
                        navigationIcon = {
                            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                Icon(
                                    imageVector = Icons.Default.Menu,
                                    contentDescription = "Menu",
                                )
                            }
                        },
                    )
                } else {
                    // The Batal/OK actions appear only when a node is selected and the config
                    // names a non-blank svg_file. A null config hides them.
                    val hasSrc = gwmState.config?.svg_file?.isNotBlank() == true
                    val nodeSelectable =
                        gwmState.selectedId != null && hasSrc
                    androidx.compose.material3.TopAppBar(
                        title = {
                            Text(
                                text = topTitle,
                            )
                        },
                        navigationIcon = {
                            IconButton(onClick = { mapBack() }) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "Kembali",
                                )
                            }
                        },
                        actions = {
                            if (nodeSelectable) {
                                TextButton(
                                    onClick = { mapVm.select(null) },
                                    modifier = Modifier.padding(4.dp, 0.dp),
                                ) { Text("Batal") }
                                TextButton(
                                    onClick = {
                                        gwmState.selectedId?.let { mapVm.assignSelectedNode(it) }
                                    },
                                ) { Text("OK") }
                            }
                            IconButton(
                                onClick = {
                                    scope.launch { drawerState.open() }
                                },
                            ) {
                                Icon(Icons.Default.Menu, "Menu")
                            }
                        },
                    )
                }
            },
        ) { innerPadding: PaddingValues ->
            NavHost(
                navController = nav,
                startDestination = home,
                modifier = Modifier.padding(innerPadding),
            ) {
                composable("dashboard") {
                    DashboardScreen(
                        viewModel = viewModel(
                            factory = DashboardViewModel.factory(
                                container.catalogRepository,
                            ),
                        ),
                        onOpenFullInventory = { nav.navigate("catalog") },
                        onShowAllByType = { },
                    )
                }
                composable("module/gudang") {
                    WarehouseModuleScreen()
                }
                composable("module/pengiriman") {
                    ShippingModuleScreen(
                        catalogRepository = container.catalogRepository,
                    )
                }
                composable("catalog") {
                    // The check runs on every composition of this destination. Users without
                    // catalog access are redirected to home, and home itself is popped and pushed
                    // again.
                    requireAdminOrLeave()
                    val mapState by mapVm.state.collectAsStateWithLifecycle()
                    CatalogRoute(
                        viewModel =
                        viewModel(
                            factory = CatalogViewModel.factory(container.catalogRepository),
                        ),
                        showExportAndAdd = true,
                        showDetailActions = true,
                        allowDetailEdit = container.sessionStore.canAccessAdminFeatures(),
                        onOpenDetail = { id -> nav.navigate("detail/$id") },
                        onEdit = { id -> nav.navigate("edit/$id") },
                        onAddProduct = { nav.navigate("create") },
                        mapConfig = mapState.config,
                        mapSelectedId = mapState.selectedId,
                        mapIsMaster = mapState.items.firstOrNull { it.id == mapState.selectedId },
                        mapSyncDetailSlots = { itemId, slotIds -> mapVm.syncDetailSlotAssignments(itemId, slotIds) },
                        mapAssignProduct = { mapVm.assignProduct(it) },
                        mapSlotsOverview = mapState.slotsOverview,
                        assignMissionActive = mapState.warehouseAssignMissionActive,
                        assignableSlotIdsForAssignMode =
                            mapState.items.mapNotNull { it.systemId }.toSet(),
                        mapSlotAssignMode = true,
                        productSlotStatusMap = mapState.productSlotStatusMap,
                        productWarehouseSlotIds = mapState.productWarehouseSlotIds,
                        useAssignMissionHighlights = false,
                    )
                }
                composable("printer") {
                    requireAdminOrLeave()
                    PrinterRedirectScreen()
                }
                composable("warehouse-map") {
                    requireAdminOrLeave()
                    WarehouseMapLayoutScreen(
                        viewModel = mapVm,
                        showAdminActions = container.sessionStore.canAccessAdminFeatures(),
                        mapChromeInTopBar = true,
                    )
                }
                composable("warehouse-map-view") {
                    // This route checks the map-view permission rather than catalog access, so it
                    // can admit users the catalog guards would send home.
                    requireWarehouseMapViewOrLeave()
                    WarehouseViewMapScreen(
                        viewModel = mapVm,
                        showAdminActions = container.sessionStore.canAccessAdminFeatures(),
                        mapChromeInTopBar = true,
                    )
                }
                composable("edit/{id}") { backStack ->
                    requireAdminOrLeave()
                    // If there is no id argument, this destination renders nothing.
                    val id = backStack.arguments?.getString("id") ?: return@composable
                    val mapState by mapVm.state.collectAsStateWithLifecycle()
                    CatalogRoute(
                        viewModel =
                        viewModel(
                            factory = CatalogViewModel.factory(container.catalogRepository),
                        ),
                        initialCreate = false,
                        initialEditId = id,
                        showEditor = true,
                        onBackFromEditor = { nav.popBackStack() },
                        allowDetailEdit = container.sessionStore.canAccessAdminFeatures(),
                        onOpenDetail = { itemId -> nav.navigate("detail/$itemId") },
                        mapConfig = mapState.config,
                        mapSelectedId = mapState.selectedId,
                        mapIsMaster = mapState.items.firstOrNull { it.id == mapState.selectedId },
                        mapSyncDetailSlots = { itemId, slotIds -> mapVm.syncDetailSlotAssignments(itemId, slotIds) },
                        mapAssignProduct = { mapVm.assignProduct(it) },
                        mapSlotsOverview = mapState.slotsOverview,
                        assignMissionActive = mapState.warehouseAssignMissionActive,
                        assignableSlotIdsForAssignMode =
                            mapState.items.mapNotNull { it.systemId }.toSet(),
                        mapSlotAssignMode = true,
                        productSlotStatusMap = mapState.productSlotStatusMap,
                        productWarehouseSlotIds = mapState.productWarehouseSlotIds,
                        useAssignMissionHighlights = false,
                    )
                }
                composable("detail/{id}") { backStack ->
                    DetailRoute(
                        itemId = backStack.arguments?.getString("id"),
                        viewModel =
                        viewModel(
                            factory = DetailViewModel.factory(container.catalogRepository),
                        ),
                        onBack = { nav.popBackStack() },
                    )
                }
                composable("create") {
                    requireAdminOrLeave()
                    CreateRoute(
                        viewModel =
                        viewModel(
                            factory = CreateViewModel.factory(container.catalogRepository),
                        ),
                        onBack = { nav.popBackStack() },
                        onSaved = { nav.navigate("catalog") { popUpTo("catalog") { inclusive = true } } },
                    )
                }
            }
        }
    }
}
