/*
 * User profile read from snake-case JSON keys; since every field has a default, missing fields
 * keep these values, and a user counts as active unless told otherwise.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class NativeUser(
    val id: Long = 0,
    val username: String? = null,
    @SerializedName("full_name")
    val fullName: String? = null,
    val division: String? = null,
    @SerializedName("is_admin")
    val isAdmin: Boolean = false,
    @SerializedName("all_divisions_access")
    val allDivisionsAccess: Boolean = false,
    @SerializedName("is_active")
    val isActive: Boolean = true,
    val permissions: NativePermissions? = null,
)
