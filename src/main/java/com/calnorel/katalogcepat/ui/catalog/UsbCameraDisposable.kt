/*
 * DisposableEffect cleanup that unbinds every use case from the camera provider when the effect is
 * disposed.
 */
package com.calnorel.katalogcepat.ui.catalog

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.common.util.concurrent.ListenableFuture

private class UsbCameraDisposable(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>
) : DisposableEffectResult {
    // Releases the camera when the preview leaves composition; failures are ignored.
    override fun dispose() {
        // future.get() blocks the disposing thread until the provider future completes.
        runCatching { future.get().unbindAll() }
    }
}
