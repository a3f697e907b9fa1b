/*
 * Receives the outcome of saving a CameraX capture to a file and passes it on through the given
 * callbacks. Both paths post to the preview view so the callbacks run on its UI thread, and busy
 * is cleared before either outcome is reported.
 */
package com.calnorel.katalogcepat.ui.catalog

import android.content.Context
import android.net.Uri

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.PreviewView
import androidx.core.content.FileProvider

import java.io.File

private class UsbImageSavedCallback(
    private val context: Context,
    private val file: File,
    private val previewView: PreviewView,
    private val onBusy: (Boolean) -> Unit,
    private val onCaptured: (Uri) -> Unit,
    private val onErrorMessage: (String) -> Unit
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        previewView.post { onBusy(false); onCaptured(uri) }
    }

    override fun onError(exception: ImageCaptureException) {
        previewView.post { onBusy(false); onErrorMessage(exception.message ?: "Gagal foto USB.") }
    }
}
