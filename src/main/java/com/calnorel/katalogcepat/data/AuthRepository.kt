/*
 * Logs in through AuthApi and turns HTTP and connection failures into exceptions with user-facing
 * messages. It then checks the response and role, and writes the session only after that; logout
 * clears it.
 */
package com.calnorel.katalogcepat.data

import com.calnorel.katalogcepat.data.api.AuthApi
import com.calnorel.katalogcepat.data.api.LoginRequest
import com.calnorel.katalogcepat.data.api.NativeUser
import retrofit2.HttpException

class AuthRepository(
    private val authApi: AuthApi,
    private val sessionStore: SessionStore,
) {
    suspend fun login(username: String, password: String) {
        val response = try {
            authApi.login(LoginRequest(username = username.trim(), password = password))
        } catch (error: HttpException) {
            // Codes 401 and 422 become IllegalArgumentException; any other HTTP code becomes
            // IllegalStateException with the code in its message.
            when (error.code()) {
                401, 422 -> throw IllegalArgumentException("Username atau password salah.")
                else -> throw IllegalStateException("Gagal login (${error.code()}).")
            }
        } catch (error: Exception) {
            // Any other failure becomes IllegalStateException. HttpException is caught first, so
            // it never reaches this branch.
            throw IllegalStateException(error.message ?: "Tidak bisa terhubung ke server.")
        }

        val token = response.token?.trim().orEmpty()
        val user = response.user ?: throw IllegalStateException("Respons login tidak lengkap.")

        if (token.isEmpty()) throw IllegalStateException("Token login kosong.")
        if (!user.isActive) throw IllegalArgumentException("Akun tidak aktif.")

        val canCatalogSo = canCatalogStockOpname(user)
        if (!AppRoles.isAllowed(user.division, user.isAdmin, canCatalogSo)) {
            throw IllegalArgumentException("Aplikasi ini hanya untuk Admin, Owner, Gudang, atau Pengiriman.")
        }

        // The session is written only after every check passes, so a rejected login leaves the
        // stored session untouched.
        sessionStore.token = token
        sessionStore.userName = user.fullName?.takeIf { it.isNotBlank() }
            ?: user.username?.takeIf { it.isNotBlank() }
            ?: username.trim()
        sessionStore.division = user.division?.lowercase()?.trim()
        sessionStore.isAdmin = user.isAdmin || user.division.equals(AppRoles.ADMIN, true)
        sessionStore.canCatalogStockOpname = canCatalogStockOpname(user)
    }

    fun logout() {
        runCatching { sessionStore.clearAuth() }
    }
}

/**
 * True when the permission flag is set or the user has all-division access; a null permissions
 * object counts as false.
 */
private fun canCatalogStockOpname(user: NativeUser): Boolean =
    user.permissions?.catalogStockOpname == true || user.allDivisionsAccess
