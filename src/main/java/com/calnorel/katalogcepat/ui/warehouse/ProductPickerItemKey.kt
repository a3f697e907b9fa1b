/*
 * Turns a list index into an item key by applying the key function to the item at that index.
 */
package com.calnorel.katalogcepat.ui.warehouse

import kotlin.jvm.internal.Lambda

class ProductPickerItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        return key.invoke(items[idx])
    }
}
