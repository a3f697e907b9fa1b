/*
 * Wires one OkHttp client, with an auth header interceptor and 30-second connect and read
 * timeouts, into a Retrofit instance using Gson, then exposes three API interfaces built from it,
 * which all share that client and its interceptor.
 */
package com.calnorel.katalogcepat.data.api

import com.calnorel.katalogcepat.BuildConfig
import com.calnorel.katalogcepat.data.SessionStore
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds Retrofit clients; reads bearer token from [SessionStore] at request time. */
class ApiClient(sessionStore: SessionStore) {

    private val authInterceptor = Interceptor { chain ->
        val token = runCatching { sessionStore.token }.getOrNull()
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .apply {
                // Null or blank tokens send no Authorization header at all.
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()
        chain.proceed(request)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE },
        )
        .build()

    /**
     * Relative endpoint paths such as login resolve against this base URL.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val authApi: AuthApi = retrofit.create(AuthApi::class.java)
    val catalogApi: CatalogApi = retrofit.create(CatalogApi::class.java)
    val warehouseMapApi: WarehouseMapApi = retrofit.create(WarehouseMapApi::class.java)
}
