/*
 * Wraps a WarehouseMapViewModel as a no-argument callable that calls openNewMap on that receiver
 * when invoked.
 */
package com.calnorel.katalogcepat.ui.warehouse

import kotlin.jvm.internal.FunctionReferenceImpl

class OpenNewMapFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, WarehouseMapViewModel::class.java, "openNewMap", "openNewMap()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as WarehouseMapViewModel).openNewMap()
    }

}
