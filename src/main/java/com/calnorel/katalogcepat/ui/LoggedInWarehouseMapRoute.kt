/*
 * Guards and shows the warehouse map. A one-time launched check may send the user to the home
 * route, and composition stops when the session cannot view the map. The screen uses a view model
 * supplied by the caller rather than one created here.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.AppContainer
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapScreen
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapViewModel

@Composable
fun AnimatedContentScope.LoggedInWarehouseMapRoute(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController,
    homeRoute: String,
    warehouseMapVm: WarehouseMapViewModel,
) {
    LaunchedEffect(Unit) { requireWarehouseMapViewOrLeave(container, navController, homeRoute) }
    // The launched check fires only after composition, so this check keeps the map from rendering
    // in the meantime.
    if (!container.sessionStore.canViewWarehouseMap()) return
    // The back action leaves through leaveMapToHome with the same home route the guard uses.
    WarehouseMapScreen(
        viewModel = warehouseMapVm,
        isAdmin = false,
        onBackToHome = { leaveMapToHome(navController, homeRoute) },
    )
}
