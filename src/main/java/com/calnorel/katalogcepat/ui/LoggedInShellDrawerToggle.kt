/*
 * Flips the navigation drawer: opens it when closed and closes it otherwise, suspending while it
 * moves.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.material3.DrawerState

internal class LoggedInShellDrawerToggle(
    private val drawerState: DrawerState
) {
    suspend fun run() {
        return if (drawerState.isClosed) {
            drawerState.open()
        } else {
            drawerState.close()
        }
    }
}
