/*
 * Checks once for a newer app build when first composed, then walks the user through up to three
 * dialogs: an offer to download, a progress dialog and a prompt to open the system installer. The
 * check runs on the IO dispatcher inside a LaunchedEffect keyed on Unit, so it runs again only if
 * this composable leaves and re-enters the composition. The remembered state decides which dialog
 * shows: available holds the offered feed, downloading gates the progress dialog, and
 * pendingInstallIntent holds the install intent once the APK file exists.
 */
package com.calnorel.katalogcepat.ui.update

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.BuildConfig
import com.calnorel.katalogcepat.update.AppUpdateChecker
import com.calnorel.katalogcepat.update.UpdateCheckResult
import com.calnorel.katalogcepat.update.UpdateFeed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppUpdateHost() {
    val context = LocalContext.current
    // The application context is used so the remembered checker keeps no reference to the activity
    // context.
    val checker = remember { AppUpdateChecker(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var available by remember { mutableStateOf<UpdateFeed?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var status by remember { mutableStateOf<String?>(null) }
    var pendingInstallIntent by remember { mutableStateOf<Intent?>(null) }

    LaunchedEffect(Unit) {
        // UpToDate and Failed both leave available null, so no dialog appears and a failed check
        // is not reported.
        when (val result = withContext(Dispatchers.IO) { checker.check() }) {
            is UpdateCheckResult.Available -> available = result.feed
            UpdateCheckResult.UpToDate, is UpdateCheckResult.Failed -> Unit
        }
    }

    val feed = available
    // The offer hides while a download runs or an install prompt waits, but available stays set,
    // so the offer returns after an interrupted or failed download.
    if (feed != null && !downloading && pendingInstallIntent == null) {
        AlertDialog(
            onDismissRequest = { available = null },
            title = { Text("Update tersedia") },
            text = {
                Column {
                    Text("Versi ${feed.versionName} siap diunduh (saat ini ${BuildConfig.VERSION_NAME}).")
                    if (!feed.notes.isNullOrBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(feed.notes!!)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Setting downloading before any suspending call swaps the offer dialog
                        // for the progress dialog straight away.
                        downloading = true
                        status = null
                        try {
                            // Without install permission, the settings screen opens and the
                            // coroutine returns; finally still clears downloading, and available
                            // is kept so the user can tap again.
                            if (!checker.canRequestPackageInstalls()) {
                                context.startActivity(checker.intentOpenInstallPermissionSettings())
                                status = "Izinkan install dari sumber ini, lalu ketuk Update lagi."
                                return@launch
                            }
                            // The callback writes the fraction shown by the bar, e.g. 0.42 is
                            // drawn as 42%.
                            val file = checker.downloadApk(feed) { progress = it }
                            pendingInstallIntent = checker.intentInstallApk(file)
                            // The feed is cleared only after a successful download, so the offer
                            // does not come back once the installer prompt is up.
                            available = null
                        } catch (e: Exception) {
                            status = e.message ?: "Unduh gagal."
                        } finally {
                            downloading = false
                        }
                    }
                }) { Text("Unduh") }
            },
            dismissButton = {
                TextButton(onClick = { available = null }) { Text("Nanti") }
            },
        )
    }

    if (downloading) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Mengunduh APK…") },
            text = {
                Column {
                    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // toInt truncates, so a progress of 0.999 reads 99%.
                    Text("${(progress * 100).toInt()}%")
                    status?.let { s -> Spacer(Modifier.height(8.dp)); Text(s) }
                }
            },
            confirmButton = {},
        )
    }

    // Closing this prompt by any path drops the intent, and since available is already null
    // nothing reappears until the next check.
    pendingInstallIntent?.let { intent ->
        AlertDialog(
            onDismissRequest = { pendingInstallIntent = null },
            title = { Text("Siap dipasang") },
            text = { Text("Buka installer Android untuk menyelesaikan update?") },
            confirmButton = {
                TextButton(onClick = {
                    context.startActivity(intent)
                    pendingInstallIntent = null
                }) { Text("Buka installer") }
            },
            dismissButton = {
                TextButton(onClick = { pendingInstallIntent = null }) { Text("Tutup") }
            },
        )
    }

    status?.let { msg ->
        if (available != null && !downloading) {
            // error ditampilkan di dialog unduh kalau perlu
        }
    }
}
