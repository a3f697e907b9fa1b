/*
 * Holds one shared composable lambda that draws a white close icon, so callers reuse it rather
 * than rebuilding it.
 */
package com.calnorel.katalogcepat.ui.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletons {
    /**
     * "Tutup" is the accessibility label read by screen readers.
     */
    val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Tutup", tint = Color.White) }
}
