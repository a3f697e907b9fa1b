/*
 * Wraps a WarehouseMapViewModel as a no-argument callable whose invoke casts the receiver back and
 * calls its confirmDeleteMap.
 */
package com.calnorel.katalogcepat.ui.warehouse

import kotlin.jvm.internal.FunctionReferenceImpl

class ConfirmDeleteMapFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, WarehouseMapViewModel::class.java, "confirmDeleteMap", "confirmDeleteMap()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as WarehouseMapViewModel).confirmDeleteMap()
    }

}
