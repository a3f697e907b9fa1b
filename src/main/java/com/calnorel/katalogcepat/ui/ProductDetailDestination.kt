/*
 * Shows one product's detail screen as a navigation destination. It reads the product id from the
 * back stack entry and builds a view model from the container's repository, session store and
 * label printer. The guard runs as a launched effect, and the composition stops early without
 * catalog access. Callbacks navigate back, to "printer", to the edit route for an id, or to
 * "catalog" after deletion.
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
import com.calnorel.katalogcepat.ui.detail.ProductDetailScreen
import com.calnorel.katalogcepat.ui.detail.ProductDetailViewModel

@Composable
fun AnimatedContentScope.ProductDetailDestination(
  container: AppContainer,
  navController: NavHostController,
  homeRoute: String,
  entry: NavBackStackEntry,
) {
  // This is launched before either early return, so it runs even when nothing is rendered.
  LaunchedEffect(Unit) { productDetailGuard(container, navController, homeRoute) }
  if (!container.sessionStore.canAccessCatalog()) return
  // Only a null arguments bundle ends composition here. A bundle lacking the key gives 0 from
  // getLong.
  val productId = entry.arguments?.getLong("productId") ?: return
  val vm: ProductDetailViewModel = viewModel(
    factory = remember(productId) {
      ProductDetailViewModel.factory(
        productId = productId,
        catalogRepository = container.catalogRepository,
        sessionStore = container.sessionStore,
        labelPrinter = container.labelPrinter,
      )
    },
  )
  ProductDetailScreen(
    viewModel = vm,
    onBack = remember(navController) { { navController.popBackStack(); Unit } },
    onOpenPrinter = remember(navController) { { navController.navigate("printer"); Unit } },
    onEdit = remember(navController) { { id: Long -> navController.navigate(Routes.edit(id)); Unit } },
    onDeleted = remember(navController, homeRoute) {
      {
        navController.navigate("catalog") {
          // The home route is kept and the deleted product's detail entry is popped, so back
          // cannot reopen it.
          popUpTo(homeRoute)
          launchSingleTop = true
        }
      }
    },
  )
}
