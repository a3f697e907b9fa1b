package com.calnorel.katalogcepat.ui.create

import kotlin.collections.minus
import kotlin.collections.plus

/**
 * Removes value if present, else adds it; toggling twice gives back the original set.
 */
private fun Set<String>.toggle(value: String): Set<String> =
    if (contains(value)) minus(value) else plus(value)
