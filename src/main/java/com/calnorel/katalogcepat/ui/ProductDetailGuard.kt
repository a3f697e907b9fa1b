/*
 * Gives the product detail destination its own guard entry point, which delegates to
 * requireAdminOrLeave.
 */
package com.calnorel.katalogcepat.ui

import androidx.navigation.NavHostController

import com.calnorel.katalogcepat.AppContainer

internal suspend fun productDetailGuard(
  container: AppContainer,
  navController: NavHostController,
  homeRoute: String,
) {
  requireAdminOrLeave(container, navController, homeRoute)
}
