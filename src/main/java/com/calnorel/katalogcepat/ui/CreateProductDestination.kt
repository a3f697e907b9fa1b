/*
 * Shows the create-product screen as a navigation destination and builds its view model from the
 * container's catalog repository. It first checks catalog access, then on save navigates to
 * "catalog" with the back stack cut down to the home route.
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
import com.calnorel.katalogcepat.ui.create.CreateProductScreen
import com.calnorel.katalogcepat.ui.create.CreateProductViewModel

@Composable
fun AnimatedContentScope.CreateProductDestination(
  container: AppContainer,
  navController: NavHostController,
  homeRoute: String,
  @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
  // This runs once per entry into composition. It is registered before the early return below, so
  // it still runs when access is denied.
  LaunchedEffect(Unit) { requireAdminOrLeave(container, navController, homeRoute) }
  if (!container.sessionStore.canAccessCatalog()) return
  val vm: CreateProductViewModel = viewModel(
    factory = remember {
      CreateProductViewModel.factory(container.catalogRepository)
    },
  )
  CreateProductScreen(
    viewModel = vm,
    onBack = remember(navController) { { navController.popBackStack(); Unit } },
    onSaved = remember(navController, homeRoute) {
      {
        navController.navigate("catalog") {
          // This is not inclusive, so the home route stays and everything above it is dropped.
          // Back from catalog therefore returns home, and launchSingleTop prevents stacking a
          // second catalog entry.
          popUpTo(homeRoute)
          launchSingleTop = true
        }
      }
    },
  )
}
