/*
 * Login reply; the token and the user both stay null when the server omits them.
 */
package com.calnorel.katalogcepat.data.api

data class LoginResponse(
    val token: String? = null,
    val user: NativeUser? = null,
)
