/*
 * Chooses the top bar's leading button from onMapScreen: a back arrow handled by mapBack on the
 * map, and a drawer menu button everywhere else. The drawer toggle suspends, so the click launches
 * it in the shared scope rather than running it in the click handler.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapUiState
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoggedInShellNavigationIcon(
    private val onMapScreen: Boolean,
    private val mapUi: State<WarehouseMapUiState>,
    private val warehouseMapVm: WarehouseMapViewModel,
    private val navController: NavHostController,
    private val homeRoute: String,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    @Composable
    operator fun invoke() {
        // Inside this branch onMapScreen is always true, so mapBack always receives true for it.
        if (onMapScreen) {
            // Back on the map goes through mapBack, which receives the current map
            // state and the home route.
            IconButton(
                onClick = {
                    mapBack(onMapScreen, warehouseMapVm, mapUi, navController, homeRoute)
                },
                enabled = true
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        } else {
            // The menu button sits here only off the map; on the map, LoggedInShellActions draws
            // it in the actions slot instead.
            IconButton(
                onClick = {
                    scope.launch {
                        LoggedInShellDrawerToggle(drawerState).run()
                    }
                },
                enabled = true
            ) {
                Icon(Icons.Filled.Menu, contentDescription = null)
            }
        }
    }
}
