/*
 * Renders the body of a dialog for bringing a camera photo into one catalog slot. The class keeps
 * no state of its own: every value it reads or writes is a MutableState handed in by the caller,
 * so the layout recomposes when the caller or a launched coroutine changes them. A photo can come
 * from the system photo picker, from a USB camera preview, or from a collapsible CCAPI section
 * that starts coroutine work on the supplied scope. The shared busy flag links these routes: the
 * CCAPI click handlers set it before launching, and every button disables itself while it is true.
 */
package com.calnorel.katalogcepat.ui.catalog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.camera.CanonCcapiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Isi dialog EOS R50.
 * - Pilih gambar dari galeri.
 * - Pratinjau kamera USB bila ada dan izin kamera diberikan.
 * - CCAPI (Wi‑Fi) di bawah **Lanjutan**.
 */
internal class EosR50CaptureDialogContent(
    private val slotLabel: String,
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>,
    private val onCaptured: (Uri) -> Unit,
    private val onDismiss: () -> Unit,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val usbCameraId: MutableState<String?>,
    private val hasCameraPermission: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val showApi: MutableState<Boolean>,
    private val manual: MutableState<String>,
    private val scope: CoroutineScope,
    private val client: CanonCcapiClient,
    private val context: Context,
    private val foundBase: MutableState<String?>,
) {
    /**
     * Reads the states directly inside the layout, so a change to busy, showApi, error or
     * usbCameraId redraws only the parts that depend on it.
     */
    @Composable
    fun Content() {
        // Vertical scrolling keeps the close button reachable when the CCAPI fields, the preview
        // and an error message are all showing.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("EOS R50 · $slotLabel", style = MaterialTheme.typography.titleMedium)
            Text(
                "R50 Anda belum punya Camera Control API, jadi aplikasi tidak bisa memicu shutter lewat Wi\u2011Fi. Cara yang jalan: foto di kamera, kirim ke HP (Camera Connect atau kabel impor), lalu pilih di sini.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shows status text written by the CCAPI coroutines, or whatever text the caller
            // seeded it with.
            Text(
                status.value,
                style = MaterialTheme.typography.bodySmall,
            )
            // The picked Uri is not handled here; it goes to the result callback registered for
            // galleryLauncher.
            Button(
                onClick = {
                    galleryLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text("Pilih Gambar dari Galeri")
            }

            // The preview needs both a camera id and the camera permission. This check is also
            // what the !! on the next line depends on.
            if (usbCameraId.value != null && hasCameraPermission.value) {
                // The preview reports back only through the callbacks: it writes error and busy,
                // and passes a captured Uri straight to onCaptured.
                UsbCameraPreview(
                    cameraId = usbCameraId.value!!,
                    enabled = !busy.value,
                    onCaptured = onCaptured,
                    onError = { error.value = it },
                    onBusy = { busy.value = it },
                )
            }

            // Toggles showApi, which shows or hides the whole CCAPI block below.
            TextButton(
                onClick = { showApi.value = !showApi.value },
                enabled = !busy.value,
            ) {
                Text(if (showApi.value) "Tutup kontrol kamera" else "Lanjutan: CCAPI (Wi‑Fi)")
            }

            // WiFi API Fields
            if (showApi.value) {
                // Holds a camera address typed by hand. It is also passed to both handlers, so
                // discovery and capture can read it or overwrite it.
                OutlinedTextField(
                    value = manual.value,
                    onValueChange = { manual.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Direktori API / IP Kamera (untuk CCAPI)") },
                    placeholder = { Text("http://192.168.x.x:80/ccapi") },
                    singleLine = true
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Despite its label, this button runs onDiscoverClicked, which launches
                    // discoverCamera.
                    OutlinedButton(
                        onClick = { onDiscoverClicked(scope, busy, error, client, context, status, manual, foundBase) },
                        enabled = !busy.value,
                    ) {
                        Text("Lanjutan: shutter (coba)")
                    }

                    Button(
                        onClick = { onGalleryCaptureClicked(scope, busy, error, client, context, onCaptured, status, foundBase, manual) },
                        enabled = !busy.value && (foundBase.value != null || manual.value.isNotBlank()),
                    ) {
                        Text("Lanjutan: CCAPI → galeri (coba)")
                    }
                }
            }

            // The spinner follows the same busy flag that disables the buttons, so the two always
            // appear and disappear together.
            if (busy.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.height(22.dp))
                    Text("Tunggu…", style = MaterialTheme.typography.labelMedium)
                }
            }
            // Nothing is drawn when error is null. Both click handlers reset error to null before
            // starting new work.
            error.value?.let { msg ->
                Text(
                    msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Disabled while busy, so the dialog cannot be closed from here while a job launched
            // from it is still running.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.End),
                enabled = !busy.value,
            ) { Text("Tutup") }
        }
    }

    /**
     * Receives the class's own states as parameters and passes them unchanged to discoverCamera.
     */
    private fun onDiscoverClicked(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        error: MutableState<String?>,
        client: CanonCcapiClient,
        context: Context,
        status: MutableState<String>,
        manual: MutableState<String>,
        foundBase: MutableState<String?>,
    ) {
        // Sets busy synchronously before launching, so the very next recomposition disables every
        // button and a second tap cannot start a parallel job.
        busy.value = true
        error.value = null
        // busy is handed to the launched call. Nothing in this class sets it back to false.
        scope.launch {
            discoverCamera(client, context, status, manual, error, foundBase, busy)
        }
    }

    /**
     * Mirrors onDiscoverClicked, but also passes onCaptured, so a downloaded image can reach the
     * slot the same way a gallery pick does.
     */
    private fun onGalleryCaptureClicked(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        error: MutableState<String?>,
        client: CanonCcapiClient,
        context: Context,
        onCaptured: (Uri) -> Unit,
        status: MutableState<String>,
        foundBase: MutableState<String?>,
        manual: MutableState<String>,
    ) {
        // Same ordering as in discovery: busy is set and error cleared on the main thread before
        // the coroutine starts.
        busy.value = true
        error.value = null
        scope.launch {
            captureAndDownload(client, context, onCaptured, status, foundBase, manual, error, busy)
        }
    }
}
