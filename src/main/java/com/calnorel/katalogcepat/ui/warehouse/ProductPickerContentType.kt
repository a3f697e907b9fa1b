/*
 * Turns a list index into a content type by applying the given function to the item there.
 */
package com.calnorel.katalogcepat.ui.warehouse

import kotlin.jvm.internal.Lambda

class ProductPickerContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        return contentType.invoke(items[idx])
    }

}
