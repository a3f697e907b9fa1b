/*
 * Holds the navigation route strings. Detail and Edit are patterns with a {productId} placeholder,
 * and detail() and edit() build the matching concrete route for an id.
 */
package com.calnorel.katalogcepat.ui

object Routes {
  public const val Catalog: String = "catalog"

  public const val Create: String = "create"

  public const val WarehouseMap: String = "warehouse-map"

  public const val WarehouseMapView: String = "warehouse-map-view"

  public const val Dashboard: String = "dashboard"

  public const val Detail: String = "detail/{productId}"

  public const val Edit: String = "edit/{productId}"

  public const val Gudang: String = "module/gudang"

  public const val Login: String = "login"

  public const val Pengiriman: String = "module/pengiriman"

  public const val Printer: String = "printer"

  /**
   * Fills the Detail pattern with the id, so id 42 gives "detail/42"; edit() does the same for the
   * Edit pattern.
   */
  public fun detail(id: Long): String {
    return "detail/$id"
  }

  public fun edit(id: Long): String {
    return "edit/$id"
  }
}
