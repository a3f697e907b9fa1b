/*
 * Draws the admin warehouse map after launching its guard once, and draws nothing without catalog
 * access. The view model comes in through the constructor rather than from viewModel(), so whoever
 * builds this destination decides its lifetime and sharing.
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

class WarehouseMapDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val homeRoute: String,
    private val warehouseMapVm: WarehouseMapViewModel
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LaunchedEffect(Unit) {
            warehouseMapAdminGuard(container, navController, homeRoute)
        }
        if (!container.sessionStore.canAccessCatalog()) return
        WarehouseMapScreen(
            viewModel = warehouseMapVm,
            isAdmin = true,
            onBackToHome = {
                leaveMapToHome(navController, homeRoute)
            }
        )
    }
}
