/*
 * Shows a dialog that gets one photo for a catalog slot from an external camera and hands its Uri
 * to onCaptured. At start it looks for an external-facing camera. With none, it offers the system
 * photo picker and, behind a toggle, a network path that finds the camera's API address through
 * the client and then shoots and downloads over it. With an external camera and CAMERA permission,
 * it shows a live CameraX preview whose button saves a JPEG in the cache. Both capture paths run
 * the file through processAndSaveMainImage before reporting it. The shared working flag blocks
 * closing and further captures until a result or error arrives.
 */
package com.calnorel.katalogcepat.ui.catalog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calnorel.katalogcepat.camera.CanonCcapiClient
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The body's branch is chosen by usbCameraId first and camera permission second. A null id always
 * shows the picker and network options, even without permission, so permission is only asked for
 * once an external camera has been found.
 */
@Composable
fun EosR50CaptureDialog(
    slotLabel: String,
    onDismiss: () -> Unit,
    onCaptured: (Uri) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that discovery and capture on the network path use the same client instance
    // across recompositions.
    val client = remember { CanonCcapiClient() }
    // Id of the first external-facing camera, or null. Null selects the picker and network branch
    // below.
    var usbCameraId by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("Mencari EOS R50…") }
    var working by remember { mutableStateOf(false) }
    // Last failure message from either capture path. It is cleared only when a network search or
    // network shot starts.
    var error by remember { mutableStateOf<String?>(null) }
    var discovered by remember { mutableStateOf<String?>(null) }
    // The address typed by the user, passed to discover as it stands.
    var baseOverride by remember { mutableStateOf("") }
    var showWifiHelp by remember { mutableStateOf(false) }

    // Read once when the dialog enters composition. After that, only the permission result updates
    // it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // A cancelled picker returns null, which leaves the dialog open and reports nothing.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onCaptured(uri)
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
        // The id is probed again after the permission answer, whether or not permission was
        // granted, so the branch below reflects the current camera list.
        usbCameraId = findExternalCameraId(context)
    }

    // Runs once per dialog instance. Example: with an external camera and permission missing, it
    // launches the prompt and leaves status at its initial searching text, which the denied branch
    // then shows. With no camera, or with permission already granted, the status text is chosen
    // here instead.
    LaunchedEffect(Unit) {
        usbCameraId = findExternalCameraId(context)
        if (usbCameraId != null && !hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            status = when {
                usbCameraId != null -> "Kabel USB terdeteksi. Bidik lalu ambil foto."
                else -> "Foto di R50 dulu, lalu pilih dari galeri. Atau colok USB (mode Video calls/streaming)."
            }
        }
    }

    // Tapping outside or pressing back is ignored while a search or shot is running, so the dialog
    // stays open until that operation reports back.
    Dialog(onDismissRequest = { if (!working) onDismiss() }) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Ambil foto EOS R50", style = MaterialTheme.typography.titleLarge)
                Text(slotLabel, style = MaterialTheme.typography.labelMedium)

                when {
                    usbCameraId == null -> {
                        Text(status, style = MaterialTheme.typography.bodyMedium)
                        Button(onClick = { galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                            Text("Pilih foto dari galeri")
                        }
                        Text(
                            "Di kamera: pencet tengah → unduh ke HP, atau HP langsung jadi folder penyimpanan.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        HorizontalDivider()
                        TextButton(
                            onClick = { showWifiHelp = !showWifiHelp },
                            content = { Text(if (showWifiHelp) "Sembunyikan WiFi / API" else "Cara WiFi atau tombol API") }
                        )
                        if (showWifiHelp) {
                            Text(
                                "Nyalakan WiFi R50 dulu. Ini studio_contoh-01/studio_contoh-02 = remote via HP. EOS-xxxx kosong = set via HP.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                "Tombol API di HP (bukan WiFi HP): buka browser ke IP:50000, mis. http://192.168.1.2:50000/ccapi",
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text("IP kamera:", style = MaterialTheme.typography.labelSmall)
                            OutlinedTextField(
                                value = baseOverride,
                                onValueChange = { baseOverride = it },
                                singleLine = true,
                                placeholder = { Text("192.168.1.2") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Disabled while working, so a second search cannot overlap the first.
                            TextButton(
                                enabled = !working,
                                onClick = {
                                    scope.launch {
                                        working = true
                                        error = null
                                        status = "Mencari…"
                                        // A blank field probes nothing. If no camera answers at
                                        // a typed address, the search still falls through to the
                                        // built-in candidate list, so a wrong IP can end up
                                        // connecting to a different address.
                                        val found = client.discover(context, baseOverride)?.baseUrl
                                        // A null result clears any earlier discovery, which hides
                                        // the network capture button until a later search
                                        // succeeds.
                                        discovered = found
                                        status = if (found != null) "Terhubung: $found" else "Belum dapat koneksi API"
                                        working = false
                                    }
                                },
                                content = {
                                    if (working) {
                                        CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp)
                                    } else {
                                        Text("Cari API")
                                    }
                                }
                            )
                            // The network capture button exists only while a discovered base URL
                            // is held. base is captured at click time, so a later search does not
                            // change a shot that is already running.
                            discovered?.let { base ->
                                Button(
                                    enabled = !working,
                                    onClick = {
                                        working = true
                                        error = null
                                        status = "Bidik EOS R50…"
                                        scope.launch {
                                            // working is set before the coroutine starts, so the
                                            // button is disabled right away. The download and the
                                            // image processing run on the IO dispatcher, and an
                                            // exception from either becomes a failed Result
                                            // instead of escaping the coroutine.
                                            val result = withContext(Dispatchers.IO) {
                                                runCatching {
                                                    val tmp = client.shootAndDownload(context, base)
                                                    processAndSaveMainImage(context, tmp)
                                                }
                                            }
                                            // Execution is back on the scope's main dispatcher
                                            // after withContext, so state writes and onCaptured
                                            // run on the UI thread. Success carries the Uri
                                            // returned by processAndSaveMainImage.
                                            result
                                                .onSuccess {
                                                    working = false
                                                    onCaptured(it)
                                                }
                                                .onFailure {
                                                    working = false
                                                    // A throwable without a message sets error to null,
                                                    // so only the status text then reports the failure.
                                                    error = it.message
                                                    status = "Gagal"
                                                }
                                        }
                                    },
                                    content = { Text("Ambil lewat WiFi") }
                                )
                            }
                        }
                    }
                    // Reached only when an external camera is present and permission was refused
                    // or not yet answered. The button asks again.
                    !hasCameraPermission -> {
                        Text(status)
                        Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                            Text("Izinkan kamera")
                        }
                    }
                    else -> {
                        status = "Kabel USB terdeteksi. Bidik lalu ambil foto."
                        // usbCameraId is non-null here because the first branch took the null
                        // case. The preview's busy state feeds the shared working flag, which
                        // disables its capture button and the close controls.
                        UsbCameraPreview(
                            cameraId = usbCameraId!!,
                            enabled = !working,
                            onCaptured = { uri ->
                                working = false
                                onCaptured(uri)
                            },
                            onError = { error = it },
                            onBusy = { working = it }
                        )
                    }
                }

                // One spinner serves both capture paths and the search.
                if (working) {
                    CircularProgressIndicator(Modifier.height(24.dp), strokeWidth = 2.dp)
                }
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                TextButton(onClick = onDismiss, enabled = !working) { Text("Tutup") }
            }
        }
    }
}

/**
 * Binds a preview and an image-capture use case to the given camera id for the current lifecycle
 * owner, and turns a button press into a processed photo Uri. onBusy brackets each capture: it is
 * set true when the shot starts and false on the main thread just before the result or error is
 * delivered.
 */
@Composable
internal fun UsbCameraPreview(
    cameraId: String,
    enabled: Boolean,
    onCaptured: (Uri) -> Unit,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // PreviewView and ImageCapture are remembered, so the instances bound to the camera stay the
    // same across recompositions.
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    // A single thread, so capture callbacks and image processing for successive shots run one
    // after another.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // The thread ends when the preview leaves the composition.
    DisposableEffect(executor) { onDispose { executor.shutdown() } }

    // Keyed on the id and owner. A change to either runs onDispose, which unbinds, and then binds
    // again with the new values.
    DisposableEffect(cameraId, lifecycleOwner) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The provider future may complete later. The listener runs on the main executor, which is
        // where CameraX binding is called.
        cameraProviderFuture.addListener({
            val provider = cameraProviderFuture.get()
            // The filter keeps only the camera whose Camera2 id equals cameraId. If none matches,
            // binding fails, and the exception message goes to onError.
            val camera2Selector = CameraSelector.Builder()
                .addCameraFilter { cameraInfos ->
                    cameraInfos.filter { info ->
                        Camera2CameraInfo.from(info).cameraId == cameraId
                    }
                }
                .build()
            val preview = Preview.Builder().build().also {
                it.surfaceProvider = previewView.surfaceProvider
            }
            try {
                // unbindAll clears use cases bound by any owner in the process, so only this
                // preview and capture pair stays attached.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    camera2Selector,
                    preview,
                    imageCapture
                )
            } catch (e: Exception) {
                // The fallback text is shown only when the exception carries no message.
                onError(
                    e.message ?: "Kamera USB tidak bisa dibuka. Di EOS R50 pilih USB: Video calls/streaming."
                )
            }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            cameraProviderFuture.get().unbindAll()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp)
        )
        // Each press writes a new JPEG under cacheDir/camera, named with the current time in
        // milliseconds. mkdirs changes nothing when the folder already exists.
        Button(
            enabled = enabled,
            onClick = {
                onBusy(true)
                val out = File(context.cacheDir, "camera").also { it.mkdirs() }
                val dest = File(out, "eos_usb_${System.currentTimeMillis()}.jpg")
                val outputOptions = ImageCapture.OutputFileOptions.Builder(dest).build()
                imageCapture.takePicture(
                    outputOptions,
                    executor,
                    object : ImageCapture.OnImageSavedCallback {
                        // Runs on the single-thread executor, so the file processing stays off the
                        // main thread. Only the posted block below touches UI state.
                        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                            val result = runCatching { processAndSaveMainImage(context, Uri.fromFile(dest)) }
                            // Callbacks run on the capture executor; hand results back to the UI thread.
                            // A processing failure clears the busy flag and is reported like a capture error.
                            previewView.post {
                                onBusy(false)
                                result
                                    .onSuccess { onCaptured(it) }
                                    .onFailure { onError(it.message ?: "Gagal memproses foto dari kabel USB") }
                            }
                        }

                        override fun onError(exception: ImageCaptureException) {
                            previewView.post {
                                onBusy(false)
                                onError(exception.message ?: "Gagal mengambil foto dari kabel USB")
                            }
                        }
                    }
                )
            },
            content = { Text("Ambil Foto") }
        )
    }
}

// A camera connected over USB (webcam/streaming mode) reports an external-facing lens.
private fun findExternalCameraId(context: Context): String? {
    // Returns the first match in the system's id order. Example: ids 0, 1 and 5, where only 5
    // reports an external lens, give 5. Two external cameras give whichever is listed first.
    return try {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        manager.cameraIdList.firstOrNull { id ->
            val facing = manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING)
            facing == CameraCharacteristics.LENS_FACING_EXTERNAL
        }
    } catch (_: Exception) {
        // Any failure while querying the camera service or its characteristics is treated as no
        // external camera. That sends the dialog to the picker and network branch.
        null
    }
}
