/*
 * Guards and shows the catalog for the current session. A one-time launched check may navigate
 * away, and composition stops when catalog access is denied; otherwise a remembered factory builds
 * the screen's view model.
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
import com.calnorel.katalogcepat.ui.catalog.CatalogScreen
import com.calnorel.katalogcepat.ui.catalog.CatalogViewModel

@Composable
fun AnimatedContentScope.LoggedInCatalogRoute(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController,
    homeRoute: String,
) {
    // Keyed on Unit, so the check runs once when the route enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { requireAdminOrLeave(container, navController, homeRoute) }
    // The effect above only fires after this frame is composed, so this synchronous check keeps a
    // denied session from composing the screen or creating a view model.
    if (!container.sessionStore.canAccessCatalog()) return
    val vmFactory = remember {
        CatalogViewModel.factory(
            container.catalogRepository,
            container.sessionStore,
            container.authRepository,
        )
    }
    // The factory is used only when the current view model store holds no instance yet.
    val catalogVm: CatalogViewModel = viewModel(factory = vmFactory)
    CatalogScreen(
        vm = catalogVm,
        onOpenItem = { navController.navigate(Routes.detail(it)) },
        isAdmin = true,
    )
}
