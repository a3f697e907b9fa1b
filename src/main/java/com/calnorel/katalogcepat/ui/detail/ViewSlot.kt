/*
 * Pairs a display label with a URL that may be null.
 */
package com.calnorel.katalogcepat.ui.detail

internal data class ViewSlot(val label: String, val url: String?)
