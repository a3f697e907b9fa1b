/*
 * Login credentials sent as JSON, where deviceName is written under the key device_name and has a
 * fixed default.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val username: String,
    val password: String,
    @SerializedName("device_name")
    val deviceName: String = "Contoh Gudang Android",
)
