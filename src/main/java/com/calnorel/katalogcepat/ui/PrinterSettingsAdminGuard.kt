/*
 * Runs requireAdminOrLeave for the printer settings route, passing all three arguments unchanged.
 */
package com.calnorel.katalogcepat.ui

import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.AppContainer

internal fun printerSettingsAdminGuard(container: AppContainer, navController: NavHostController, homeRoute: String) {
    requireAdminOrLeave(container, navController, homeRoute)
}
