/*
 * A shared content-type function that returns null for every item, reached through its single
 * INSTANCE.
 */
package com.calnorel.katalogcepat.ui.warehouse

import kotlin.jvm.internal.Lambda

class ProductPickerNoContentType : Lambda<Void?>(1), (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE: ProductPickerNoContentType = ProductPickerNoContentType()
    }
}
