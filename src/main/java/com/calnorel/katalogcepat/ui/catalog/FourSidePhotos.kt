/*
 * Shows a picker for four product photos (depan, kanan, kiri, belakang) as a two-by-two grid of
 * square cells, each letting the user choose a gallery image, shoot one with the phone camera, or
 * open an EOS R50 capture dialog. FourSidePhotoGrid holds no state: it lays out four SidePhotoSlot
 * cells and wires each one to its own callback. Each slot prefers a newly picked uri and falls
 * back to a stored path for its thumbnail. It reports picks and clears through onPicked, leaving
 * the caller to keep them in the FourSidePhotoState passed back in. createCameraImageUri supplies
 * the file uri that the camera app writes into.
 */
package com.calnorel.katalogcepat.ui.catalog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.LinkedCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calnorel.katalogcepat.data.MediaUrls
import java.io.File

@Composable
fun FourSidePhotoGrid(
    title: String = "Foto 4 sisi",
    subtitle: String = "Depan, kanan, kiri, dan belakang. Galeri, kamera HP, atau foto R50 dari galeri/USB.",
    picked: FourSidePhotoState,
    depanPath: String? = null,
    kananPath: String? = null,
    kiriPath: String? = null,
    belakangPath: String? = null,
    onDepan: (Uri?) -> Unit,
    onKanan: (Uri?) -> Unit,
    onKiri: (Uri?) -> Unit,
    onBelakang: (Uri?) -> Unit,
) {
    // Screens at least 600dp wide cap the grid at 480dp so the square cells do not grow huge. For
    // example, on an 800dp screen each cell is (480 - 8) / 2 = 236dp square, while narrower
    // screens use the full width.
    val isWide = LocalConfiguration.current.screenWidthDp >= 600
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Centres the capped column when it is narrower than the screen.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .widthIn(max = if (isWide) 480.dp else Dp.Unspecified)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) splits the row evenly between the two slots, and the slot's
                    // aspectRatio(1f) turns each half into a square.
                    SidePhotoSlot(
                        label = "Depan",
                        uri = picked.depan,
                        onPicked = onDepan,
                        modifier = Modifier.weight(1f),
                        path = depanPath,
                    )
                    SidePhotoSlot(
                        label = "Kanan",
                        uri = picked.kanan,
                        onPicked = onKanan,
                        modifier = Modifier.weight(1f),
                        path = kananPath,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SidePhotoSlot(
                        label = "Kiri",
                        uri = picked.kiri,
                        onPicked = onKiri,
                        modifier = Modifier.weight(1f),
                        path = kiriPath,
                    )
                    SidePhotoSlot(
                        label = "Belakang",
                        uri = picked.belakang,
                        onPicked = onBelakang,
                        modifier = Modifier.weight(1f),
                        path = belakangPath,
                    )
                }
            }
        }
    }
}

@Composable
fun SidePhotoSlot(
    label: String,
    uri: Uri?,
    onPicked: (Uri?) -> Unit,
    modifier: Modifier = Modifier,
    path: String? = null,
) {
    val context = LocalContext.current
    // Each slot keeps its own camera uri, error and dialog flag, so the four slots never share a
    // pending capture. The camera uri outlives a recreation while the camera app is open.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Unlike cameraUri, the error text and the dialog flag use plain remember, so they reset when
    // the activity is recreated.
    var cameraError by remember { mutableStateOf<String?>(null) }
    var showEosCapture by remember { mutableStateOf(false) }

    // A cancelled pick returns null and is ignored, so the current photo stays; only the "Hapus
    // foto baru" link clears a slot.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { picked ->
        if (picked != null) onPicked(picked)
    }

    // TakePicture gives back only a success flag, and the image lands in the file behind
    // cameraUri. cameraUri must therefore be set before launch, and a cancelled shot (false)
    // reports nothing.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) cameraUri?.let { onPicked(it) }
    }

    // Once permission is granted, this repeats the click path and opens the camera right away, so
    // the user does not have to tap again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            cameraError = null
            val newUri = createCameraImageUri(context)
            // If no file uri could be made, nothing launches and no error is shown.
            if (newUri != null) {
                cameraUri = newUri
                cameraLauncher.launch(newUri)
            }
        } else {
            cameraError = "Izin kamera diperlukan."
        }
    }

    val shape = RoundedCornerShape(12.dp)
    // A fresh pick wins over the stored path. Otherwise the cell shows whatever MediaUrls.absolute
    // gives for path, and a null result leaves the "Kosong" placeholder.
    val thumbModel = uri?.toString() ?: MediaUrls.absolute(path)

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // aspectRatio after fillMaxWidth makes the cell square. Clipping comes before the
        // background, so the fill follows the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(shape)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (thumbModel != null) {
                // Crop fills the whole square and trims whichever edges overflow, so photos of any
                // shape line up in the grid.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(thumbModel)
                        .crossfade(true)
                        .build(),
                    contentDescription = label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text("Kosong", style = MaterialTheme.typography.labelMedium)
            }
        }

        Spacer(Modifier.height(4.dp))
        Text(label, style = MaterialTheme.typography.labelSmall)
        Row(
            modifier = Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Default.PhotoLibrary,
                contentDescription = "Galeri $label",
                modifier = Modifier
                    .size(20.dp)
                    .clickable {
                        galleryLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                tint = MaterialTheme.colorScheme.primary,
            )
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = "Kamera $label",
                modifier = Modifier
                    .size(20.dp)
                    .clickable {
                        // Checks the permission first so the system dialog appears only when it is
                        // not yet granted.
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.CAMERA,
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // Clears any earlier denial message before a new attempt.
                            cameraError = null
                            val newUri = createCameraImageUri(context)
                            if (newUri != null) {
                                cameraUri = newUri
                                cameraLauncher.launch(newUri)
                            }
                        } else {
                            permissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    },
                tint = MaterialTheme.colorScheme.primary,
            )
            // Only raises the flag; the dialog itself is composed further down while the flag is
            // true.
            Icon(
                imageVector = Icons.Default.LinkedCamera,
                contentDescription = "EOS R50 $label",
                modifier = Modifier
                    .size(20.dp)
                    .clickable { showEosCapture = true },
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        // Dismissing and capturing both lower the flag, but only a capture forwards a uri to
        // onPicked.
        if (showEosCapture) {
            EosR50CaptureDialog(
                slotLabel = label,
                onDismiss = { showEosCapture = false },
                onCaptured = { picked ->
                    showEosCapture = false
                    onPicked(picked)
                },
            )
        }

        // Shown only while a new uri is set. Clearing sends null to onPicked, after which the
        // thumbnail falls back to the stored path, if any.
        if (uri != null) {
            Text(
                text = "Hapus foto baru",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clickable { onPicked(null) },
            )
        }
        // The message stays until a later camera tap or a granted permission clears it.
        cameraError?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Builds a content uri for a not-yet-existing JPEG in cacheDir/camera, for the camera app to write
 * into. The file name carries the current millisecond time, so each capture gets its own file. The
 * authority must match a FileProvider declared as packageName.fileprovider whose paths cover this
 * folder. Otherwise getUriForFile throws, and the catch turns that into null.
 */
fun createCameraImageUri(context: Context): Uri? {
    return try {
        // mkdirs does nothing if the folder already exists; its result is not checked.
        val imagesDir = File(context.cacheDir, "camera").apply { mkdirs() }
        val imageFile = File(imagesDir, "product_${System.currentTimeMillis()}.jpg")
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile,
        )
    } catch (_: Exception) {
        null
    }
}
