/*
 * Adds the top bar's trailing menu button, shown only on the map screen, which toggles the
 * navigation drawer by launching LoggedInShellDrawerToggle in the shared scope, since opening and
 * closing suspend.
 */
package com.calnorel.katalogcepat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoggedInShellActions(
    private val onMapScreen: Boolean,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Off the map screen nothing is emitted, because the navigation icon slot already carries
        // the menu button there.
        if (onMapScreen) {
            IconButton(
                onClick = {
                    scope.launch {
                        LoggedInShellDrawerToggle(
                            drawerState = drawerState
                        ).run()
                    }
                },
                enabled = true
            ) {
                Icon(Icons.Filled.Menu, contentDescription = null)
            }
        }
    }
}
