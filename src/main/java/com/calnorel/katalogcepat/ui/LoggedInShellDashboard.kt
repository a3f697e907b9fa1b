/*
 * Shows the admin dashboard by handing the container's session store and DashboardKind.Admin to
 * DashboardHomeContent; invoke takes the scope and back stack entry a Navigation Compose
 * destination receives.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.calnorel.katalogcepat.AppContainer
import com.calnorel.katalogcepat.ui.dashboard.DashboardHomeContent
import com.calnorel.katalogcepat.ui.dashboard.DashboardKind

internal class LoggedInShellDashboard(
    private val container: AppContainer
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DashboardHomeContent(
            container.sessionStore,
            DashboardKind.Admin
        )
    }
}
