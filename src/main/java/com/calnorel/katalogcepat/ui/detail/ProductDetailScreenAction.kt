package com.calnorel.katalogcepat.ui.detail

import android.content.Context

// Detail screen action bound to the view model, context, five text values and a list.
internal class ProductDetailScreenAction(
    private val viewModel: ProductDetailViewModel,
    private val context: Context,
    private val name: String,
    private val sku: String,
    private val rak: String,
    private val imageUrl: String,
    private val value5: String,
    private val variantSkus: List<Pair<String, String>>,
) : Function0<Any?> {
    /**
     * Each call forwards the captured name, SKU, rack, image URL and (size, SKU) pairs to
     * printWarehouseCard, as the detail screen's warehouse-card button does, so repeated calls
     * repeat the action.
     */
    override fun invoke(): Any? =
        viewModel.printWarehouseCard(context, name, sku, rak, imageUrl, variantSkus)
}
