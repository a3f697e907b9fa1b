/*
 * Holds a pick callback together with one product, so a click passes exactly that product on.
 */
package com.calnorel.katalogcepat.ui.warehouse

import com.calnorel.katalogcepat.data.api.CatalogProduct

internal class ProductPickClick(
    private val onPick: (CatalogProduct) -> Unit,
    private val product: CatalogProduct,
) : () -> Unit {
    override fun invoke(): Unit = this.onPick.invoke(product)
}
