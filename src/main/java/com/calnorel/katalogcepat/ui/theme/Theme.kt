/*
 * Builds a fixed light Material 3 colour scheme from a small palette and wraps content in
 * MaterialTheme with it.
 */
package com.calnorel.katalogcepat.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Palet: teal + tinta + kertas muda.
private val Teal = Color(0xFF0F766E)
private val Ink = Color(0xFF0F172A)
private val Paper = Color(0xFFF8FAFC)
/**
 * Used below as onSurfaceVariant, the colour for secondary text and icons.
 */
private val Muted = Color(0xFF64748B)

/**
 * Only these eight roles are overridden; every other role keeps the lightColorScheme defaults.
 */
private val ColorScheme = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    secondary = Color(0xFF115E59),
    background = Paper,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    onSurfaceVariant = Muted,
)

@Composable
fun KatalogTheme(content: @Composable () -> Unit) {
    // Only colours are customised; typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(colorScheme = ColorScheme, content = content)
}
