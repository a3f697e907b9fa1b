/*
 * Runs requireAdminOrLeave for the warehouse map admin route, passing its arguments unchanged.
 */
package com.calnorel.katalogcepat.ui

import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.AppContainer

internal fun warehouseMapAdminGuard(container: AppContainer, navController: NavHostController, homeRoute: String) {
    requireAdminOrLeave(container, navController, homeRoute)
}
