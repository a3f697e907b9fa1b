/*
 * Talks to a camera's CCAPI HTTP interface on the local network: finds a reachable base URL,
 * presses the shutter, waits for the new image, and saves it in the app cache as a shareable
 * content Uri. discover builds candidate base URLs, with a manual entry first and then addresses
 * taken from the active network, and returns the first one that answers a probe. shootAndDownload
 * runs shootVersion once per entry of its version list and keeps the last error. shootVersion
 * posts the shutter request, then polls events through waitForAddedContent, which falls back to
 * walking the card listing with lastJpegOnCard and deepestJpeg. Every request is a blocking OkHttp
 * call, so the public suspend functions move the work onto Dispatchers.IO.
 */
package com.calnorel.katalogcepat.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import androidx.core.content.FileProvider
import java.io.File
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client Canon CCAPI (port 8080).
 * Alur: deteksi device → shooting/control → polling → unduh file ke cache.
 */
class CanonCcapiClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {
    /**
     * Holds the base URL that answered a probe, in the form shootAndDownload accepts.
     */
    data class FoundCamera(val baseUrl: String)

    suspend fun discover(context: Context, manualBase: String?): FoundCamera? =
        withContext(Dispatchers.IO) {
            /**
             * The manual entry is added first so it is probed first; distinct keeps the first
             * occurrence, so a manual entry equal to a derived candidate is probed only once.
             */
            val hints = buildList {
                manualBase?.trim()?.takeIf { it.isNotBlank() }?.let { add(normalizeBase(it)) }
                addAll(candidateBases(context))
            }.distinct()
            for (base in hints) {
                // Probing is sequential, and an unreachable host can cost up to the 4-second
                // connect timeout for each of probe's two URLs before the next base is tried.
                if (probe(base)) return@withContext FoundCamera(base)
            }
            null
        }

    suspend fun shootAndDownload(context: Context, baseUrl: String): Uri =
        withContext(Dispatchers.IO) {
            val base = normalizeBase(baseUrl)
            var lastErr: Exception? = null
            // Each attempt is a full shutter, wait and download run; the first attempt that
            // returns wins, and any exception moves on to the next entry.
            for (ver in listOf("", "", "", "")) {
                try {
                    return@withContext shootVersion(context, base, ver)
                } catch (e: Exception) {
                    lastErr = e
                }
            }
            // Rethrows the error from the final failed attempt.
            throw lastErr ?: IllegalStateException("CCAPI gagal.")
        }

    private fun shootVersion(context: Context, base: String, ver: String): Uri {
        val shutterUrl = "$base/ccapi/$ver/shooting/control/shutterbutton"
        // The JSON body sets "af" to true for the shutter press.
        val body = """{"af":true}""".toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(Request.Builder().url(shutterUrl).post(body).build()).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 404) {
                throw IllegalStateException("Shutter HTTP ${resp.code}")
            }
            if (resp.code == 404) throw IllegalStateException("Versi API tidak didukung")
        }

        val contentPath = waitForAddedContent(base, ver)
            ?: throw IllegalStateException("Foto tidak muncul di kartu memori. Cek kartu SD dan mode foto.")

        // Content paths may be absolute URLs or host-relative paths; a relative path is appended
        // to base.
        val fullUrl = if (contentPath.startsWith("http")) contentPath else "$base$contentPath"
        val downloadReq = Request.Builder()
            .url(fullUrl)
            .header("Accept", "image/jpeg")
            .build()
        http.newCall(downloadReq).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Unduh foto HTTP ${resp.code}")
            // The whole image is read into memory before it is written to disk.
            val bytes = resp.body?.bytes() ?: throw IllegalStateException("Foto kosong")
            val dir = File(context.cacheDir, "camera").apply { mkdirs() }
            // Files are named by the current epoch milliseconds, so two shots in the same
            // millisecond would share a name.
            val file = File(dir, "${System.currentTimeMillis()}.jpg")
            file.writeBytes(bytes)
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", and its paths must cover the cache "camera" directory, or
            // getUriForFile throws.
            return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }
    }

    /**
     * Polls up to 12 times with 400 ms sleeps between polls, about 4.4 s of sleeping plus request
     * time, then falls back to scanning the card. It blocks the calling thread.
     */
    private fun waitForAddedContent(base: String, ver: String): String? {
        repeat(12) { attempt ->
            if (attempt > 0) Thread.sleep(400)
            val url = "$base/ccapi/$ver/event/polling?continue=false"
            val paths = http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A blank body becomes "{}" so the JSONObject constructor gets valid input.
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                val json = JSONObject(raw)
                // Both key spellings of the added-contents array are accepted.
                val added = json.optJSONArray("addedcontents")
                    ?: json.optJSONArray("addedContents")
                // A filtered pass over the entries runs first; if it finds nothing, the first
                // non-blank entry is used.
                added?.let { arr ->
                    (0 until arr.length()).firstNotNullOfOrNull { idx ->
                        val p = arr.optString(idx)
                        when {
                            (p.contains(".JPG", ignoreCase = true) ||
                                p.contains(".JPEG", ignoreCase = true) ||
                                p.contains("", ignoreCase = true)) &&
                                !p.contains("", ignoreCase = true) -> p
                            else -> null
                        }
                    } ?: (0 until arr.length()).firstNotNullOfOrNull { idx ->
                        arr.optString(idx).takeIf { it.isNotBlank() }
                    }
                }
            }
            if (paths != null) return paths
        }
        return lastJpegOnCard(base, ver)
    }

    private fun lastJpegOnCard(base: String, ver: String): String? {
        val storageRoots = listOf(
            "$base/ccapi/$ver/contents/sd",
            "$base/ccapi/$ver/contents/sd1",
            "$base/ccapi/$ver/contents",
        )
        for (root in storageRoots) {
            val meta = getJson(root) ?: continue
            val jpeg = deepestJpeg(meta, root) ?: continue
            // Stripping base lets shootVersion rebuild the same URL by appending to base; an entry
            // that does not start with base is returned unchanged.
            return jpeg.removePrefix(base)
        }
        return null
    }

    /**
     * Depth-first search of the listing JSON's "url" or "path" array: the last JPG or JPEG entry
     * is returned at once; otherwise entries are visited from last to first, each fetched as JSON
     * and searched in turn, and the first hit wins. For a listing [A, B] with no JPEG entries, B
     * is searched before A.
     */
    private fun deepestJpeg(obj: JSONObject, currentUrl: String): String? {
        val urls = obj.optJSONArray("url") ?: obj.optJSONArray("path") ?: return null
        val list = (0 until urls.length()).map { urls.optString(it) }
        list.lastOrNull { it.contains(".JPG", true) || it.contains(".JPEG", true) }
            ?.let { return if (it.startsWith("http")) it else it }
        for (p in list.asReversed()) {
            var full = if (p.startsWith("http")) p else {
                val filePath = p.trimStart(*charArrayOf())
                // If the current URL already ends with the entry's parent folder name, the entry
                // is appended to the current URL; otherwise a leading "/" resolves against the
                // host part before "/ccapi".
                if (currentUrl.endsWith(filePath.substringBeforeLast('/').substringAfterLast('/'))) {
                    "$currentUrl/$filePath"
                } else {
                    val root = currentUrl.substringBefore("/ccapi")
                    if (p.startsWith("/")) "$root$p" else "$currentUrl/$p"
                }
            }
            // Entries that fail to load or parse are skipped.
            val child = getJson(full) ?: continue
            deepestJpeg(child, full)?.let { return it }
        }
        return null
    }

    /**
     * Returns null on a non-2xx status, a network error or an unparseable body; a blank body gives
     * an empty object.
     */
    private fun getJson(url: String): JSONObject? =
        try {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                JSONObject(raw)
            }
        } catch (_: Exception) {
            null
        }

    /**
     * True as soon as either "/ccapi" or "/ccapi/ver100" returns 2xx; exceptions are swallowed, so
     * an unreachable host just gives false.
     */
    private fun probe(base: String): Boolean {
        for (url in listOf("$base/ccapi", "$base/ccapi/ver100")) {
            try {
                http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (resp.isSuccessful) return true
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    companion object {
        fun normalizeBase(raw: String): String {
            val t = raw.trim().trimEnd(*charArrayOf())
            return when {
                t.startsWith("http://") || t.startsWith("https://") -> t
                t.contains(":") -> "http://$t"
                else -> "http://$t:8080"
            }
        }

        fun candidateBases(context: Context): List<String> {
            // An insertion-ordered set keeps the fixed entries first, then route gateways, subnet
            // guesses and the DHCP gateway, and drops duplicates.
            val out = linkedSetOf<String>()
            out.add("")
            out.add("")
            out.add("")
            // Wrapped so that a missing service, a null network or a denied permission skips only
            // this source.
            runCatching {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val net = cm.activeNetwork
                val lp = cm.getLinkProperties(net)
                lp?.routes?.forEach { route ->
                    val gw = route.gateway
                    if (gw is Inet4Address && !gw.isLoopbackAddress) {
                        // return@forEach skips a gateway that has no host address.
                        out.add(gw.hostAddress ?: return@forEach)
                    }
                }
                lp?.linkAddresses?.forEach { la ->
                    val addr = la.address
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val parts = addr.hostAddress?.split(*charArrayOf())
                        if (parts?.size == 4) {
                            // Guesses the router by replacing the last octet with 1, so a local
                            // address a.b.c.57 adds a.b.c.1.
                            out.add("${parts[0]}.${parts[1]}.${parts[2]}.1")
                        }
                    }
                }
            }
            runCatching {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                val gw = wm.dhcpInfo?.gateway ?: 0
                // Zero means DHCP gave no gateway; otherwise the shifts take the int's bytes from
                // lowest to highest.
                if (gw != 0) {
                    val ip = String.format(
                        "",
                        gw and 0xff,
                        gw shr 8 and 0xff,
                        gw shr 16 and 0xff,
                        gw shr 24 and 0xff,
                    )
                    out.add(ip)
                }
            }
            // Every candidate is tried on plain HTTP port 8080.
            return out.map { "http://$it:8080" }
        }
    }
}
