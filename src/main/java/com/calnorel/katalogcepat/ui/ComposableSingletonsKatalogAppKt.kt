package com.calnorel.katalogcepat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable icon lambdas, created once and reused by the app bar.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsKatalogAppKt {
  /**
   * ArrowBack is the auto-mirrored variant, so it flips in right-to-left layouts; "Kembali" is its
   * content description for accessibility.
   */
  internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1320805112, false, @Composable {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Kembali"
        )
      }) as Function2<Composer, Int, Unit>

  internal val menuIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1057668945, false, @Composable {
        Icon(Icons.Default.Menu, "Menu")
      }) as Function2<Composer, Int, Unit>

  /**
   * Same icon and description as menuIcon, but a separate instance with its own key, for the
   * actions slot.
   */
  internal val actionsMenuIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -957342399, false, @Composable {
        Icon(
            Icons.Default.Menu,
            "Menu"
        )
      }) as Function2<Composer, Int, Unit>
}
