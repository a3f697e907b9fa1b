/*
 * Wraps a single call to requireAdminOrLeave so callers can run the admin check through an object
 * built once with the container, navigation controller and home route.
 */
package com.calnorel.katalogcepat.ui

import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.AppContainer

internal class LoggedInShellAdminCheck(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val homeRoute: String
) {
    /**
     * Passes the same container, controller and home route to requireAdminOrLeave.
     */
    fun run() {
        requireAdminOrLeave(
            container = container,
            navController = navController,
            homeRoute = homeRoute
        )
    }
}
