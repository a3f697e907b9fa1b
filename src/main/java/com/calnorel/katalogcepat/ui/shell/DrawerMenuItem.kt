/*
 * Describes one drawer entry, pairing a route string with its displayed label and icon.
 */
package com.calnorel.katalogcepat.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DrawerMenuItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
