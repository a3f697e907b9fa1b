/*
 * Builds the logged-in shell's top app bar from values chosen by the caller. The title slot shows
 * topTitle, the navigation slot goes to LoggedInShellNavigationIcon and the actions slot goes to
 * LoggedInShellActions. Both get the same onMapScreen flag, scope and drawerState, so exactly one
 * drawer menu button appears: in the actions slot on the map screen, in the navigation slot
 * elsewhere.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapUiState
import com.calnorel.katalogcepat.ui.warehouse.WarehouseMapViewModel
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal class LoggedInShellContent(
    private val topTitle: String,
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
        // A title too long for one line ends in an ellipsis instead of wrapping, and the actions
        // lambda passes its RowScope receiver on as this.
        TopAppBar(
                title = {
                    Text(
                    text = topTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                },
                navigationIcon = {
                    LoggedInShellNavigationIcon(
                        onMapScreen,
                        mapUi,
                        warehouseMapVm,
                        navController,
                        homeRoute,
                        scope,
                        drawerState
                    ).invoke()
                },
                actions = {
                    LoggedInShellActions(onMapScreen, scope, drawerState).invoke(this)
                }
            )
    }
}
