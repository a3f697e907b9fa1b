package com.calnorel.katalogcepat.ui.detail

import android.content.Context

// Detail screen action bound to the view model, context, five text values and a list.
internal class ProductDetailScreenAction(
    private val viewModel: ProductDetailViewModel,
    private val context: Context,
    private val value1: String,
    private val value2: String,
    private val value3: String,
    private val value4: String,
    private val value5: String,
    private val values: List<Any?>,
) : Function0<Any?> {
    /**
     * Each call forwards the captured name, SKU, rack, image URL and (size, SKU) pairs to
     * printWarehouseCard, as the detail screen's warehouse-card button does, so repeated calls
     * repeat the action.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? =
        viewModel.printWarehouseCard(context, value1, value2, value3, value4, values as List<Pair<String, String>>)
}
