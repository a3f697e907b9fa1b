/*
 * Shows the product edit route: a one-time effect runs the admin guard, and the body draws nothing
 * without catalog access. The productId argument keys the view-model factory, and the two
 * callbacks reshape the back stack after a save or after opening a created sleeve.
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
import com.calnorel.katalogcepat.ui.edit.EditProductScreen
import com.calnorel.katalogcepat.ui.edit.EditProductViewModel

class EditProductDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val homeRoute: String
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on Unit, so the guard runs once each time this entry enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            requireAdminOrLeave(container, navController, homeRoute)
        }
        if (!container.sessionStore.canAccessCatalog()) return
        // Without navigation arguments there is nothing to edit.
        val arguments = backStackEntry.arguments ?: return
        val productId = arguments.getLong("productId")
        val vm: EditProductViewModel =
            viewModel(factory = remember(productId) {
                EditProductViewModel.factory(productId, container.catalogRepository)
            })
        EditProductScreen(
            viewModel = vm,
            onSaved = {
                navController.navigate(Routes.detail(productId)) {
                    // The inclusive pop removes the existing detail entry for this id, when
                    // present, and the edit screen above it, so for example catalog, detail 5,
                    // edit 5 becomes catalog, detail 5.
                    popUpTo(Routes.detail(productId)) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onOpenCreatedSleeve = { id ->
                navController.navigate(Routes.detail(id)) {
                    popUpTo("catalog")
                    launchSingleTop = true
                }
            }
        )
    }
}
