/*
 * Forwards its three arguments to requireWarehouseMapViewOrLeave for the warehouse map view route.
 */
package com.calnorel.katalogcepat.ui

import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.AppContainer

internal fun warehouseMapViewGuard(container: AppContainer, navController: NavHostController, homeRoute: String) {
    requireWarehouseMapViewOrLeave(container, navController, homeRoute)
}
