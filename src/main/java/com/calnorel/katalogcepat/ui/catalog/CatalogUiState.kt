/*
 * Immutable catalog screen state whose defaults describe an idle, empty screen with no products,
 * error or user name.
 */
package com.calnorel.katalogcepat.ui.catalog

import com.calnorel.katalogcepat.data.api.CatalogProduct

public data class CatalogUiState(
  public val query: String = "",
  public val products: List<CatalogProduct> = emptyList(),
  public val loading: Boolean = false,
  public val error: String? = null,
  public val userName: String? = null,
)
