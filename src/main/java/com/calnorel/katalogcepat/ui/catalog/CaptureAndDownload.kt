/*
 * Takes one photo with the camera reached through CanonCcapiClient, hands the downloaded photo's
 * Uri to onCaptured, and reports progress or failure through the shared Compose state holders.
 */
package com.calnorel.katalogcepat.ui.catalog

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calnorel.katalogcepat.camera.CanonCcapiClient

internal suspend fun captureAndDownload(
    client: CanonCcapiClient,
    context: Context,
    onCaptured: (Uri) -> Unit,
    status: MutableState<String>,
    foundBase: MutableState<String?>,
    manual: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        status.value = "Mengambil foto\u2026"
        // A base URL found by discovery takes precedence over the normalized manual address.
        val base = foundBase.value ?: CanonCcapiClient.normalizeBase(manual.value)
        val uri = client.shootAndDownload(context, base)
        onCaptured(uri)
    } catch (ex: Exception) {
        error.value = ex.message ?: "Gagal mengambil foto."
    } finally {
        // Runs on both success and failure.
        busy.value = false
    }
}
