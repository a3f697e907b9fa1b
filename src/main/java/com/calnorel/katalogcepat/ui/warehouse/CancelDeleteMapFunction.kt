/*
 * Wraps a WarehouseMapViewModel as a no-argument callable whose invoke casts the receiver back and
 * calls its cancelDeleteMap.
 */
package com.calnorel.katalogcepat.ui.warehouse

import kotlin.jvm.internal.FunctionReferenceImpl

class CancelDeleteMapFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, WarehouseMapViewModel::class.java, "cancelDeleteMap", "cancelDeleteMap()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as WarehouseMapViewModel).cancelDeleteMap()
    }

}
