/*
 * Searches for the camera with CanonCcapiClient.discover and stores the base URL it finds in
 * foundBase, which captureAndDownload then prefers over the manual address. Status, error and busy
 * are updated for the UI along the way.
 */
package com.calnorel.katalogcepat.ui.catalog

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calnorel.katalogcepat.camera.CanonCcapiClient

internal suspend fun discoverCamera(
    client: CanonCcapiClient,
    context: Context,
    status: MutableState<String>,
    manual: MutableState<String>,
    error: MutableState<String?>,
    foundBase: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        status.value = "Mencari\u2026"
        // A blank manual address is passed as null, not as an empty string.
        val res = client.discover(context, manual.value.ifBlank { null })
        if (res == null) {
            error.value = "Tidak ketemu. Perlu menu Camera Control API di kamera."
        } else {
            foundBase.value = res.baseUrl
            status.value = "Terhubung ${res.baseUrl}"
        }
    } catch (ex: Exception) {
        error.value = ex.message ?: "Gagal mencari kamera."
    } finally {
        busy.value = false
    }
}
