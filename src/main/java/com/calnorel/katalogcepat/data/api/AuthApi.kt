/*
 * Retrofit interface for the login endpoint, posting credentials as JSON.
 */
package com.calnorel.katalogcepat.data.api

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("login")
    suspend fun login(@Body body: LoginRequest): LoginResponse
}
