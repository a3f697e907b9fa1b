/*
 * Draws the printer settings route after launching the admin guard once, and draws nothing without
 * catalog access. The factory is remembered without keys, so it is built once per composition of
 * this entry from the session store, the printer manager and both printers.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.AppContainer
import com.calnorel.katalogcepat.ui.printer.PrinterSettingsScreen
import com.calnorel.katalogcepat.ui.printer.PrinterSettingsViewModel

class PrinterSettingsDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val homeRoute: String
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LaunchedEffect(Unit) {
            printerSettingsAdminGuard(container, navController, homeRoute)
        }
        if (!container.sessionStore.canAccessCatalog()) return
        val vm: PrinterSettingsViewModel =
            viewModel(factory = remember { PrinterSettingsViewModel.factory(container.sessionStore, container.printerManager, container.d30Printer, container.labelPrinter) })
        // The screen gets true rather than a role read from the session, since this route is
        // reached only past the admin guard and the catalog check.
        PrinterSettingsScreen(
            viewModel = vm,
            onNavigateUp = { navController.popBackStack() },
            isAdmin = true
        )
    }
}
