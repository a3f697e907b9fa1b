/*
 * Wraps a WarehouseMapViewModel as a one-argument callable that passes the given map id to its
 * selectMap.
 */
package com.calnorel.katalogcepat.ui.warehouse

import kotlin.jvm.internal.FunctionReferenceImpl

class SelectMapFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, WarehouseMapViewModel::class.java, "selectMap", "selectMap(J)V", 0), (Long) -> Any? {
    override fun invoke(mapId: Long) {
        (receiver as WarehouseMapViewModel).selectMap(mapId)
    }

}
