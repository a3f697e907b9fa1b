/*
 * An immutable pair of printer name and address that, as a data class, compares by value.
 */
package com.calnorel.katalogcepat.print

data class PairedPrinter(val name: String, val address: String)
