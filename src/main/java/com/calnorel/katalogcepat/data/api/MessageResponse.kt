/*
 * Reply that carries only an optional server message, null when absent.
 */
package com.calnorel.katalogcepat.data.api

data class MessageResponse(
    val message: String? = null,
)
