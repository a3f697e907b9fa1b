/*
 * Renders the shared dashboard home content with the Gudang kind, passing the container's session
 * store.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.calnorel.katalogcepat.AppContainer
import com.calnorel.katalogcepat.ui.dashboard.DashboardHomeContent
import com.calnorel.katalogcepat.ui.dashboard.DashboardKind

@Composable
fun AnimatedContentScope.LoggedInDashboardWarehouseRoute(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
) {
    // Only the kind argument differs from the shipping dashboard route, so both share one layout
    // and logic.
    DashboardHomeContent(
        container.sessionStore,
        kind = DashboardKind.Gudang,
    )
}
