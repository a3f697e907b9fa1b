/*
 * Turns a relative media path into an absolute URL on the site host derived from the API base URL;
 * absolute http(s) URLs pass through.
 */
package com.calnorel.katalogcepat.data

import com.calnorel.katalogcepat.BuildConfig

object MediaUrls {
    private fun siteBase(): String = BuildConfig.API_BASE_URL
        .removeSuffix("/")
        .removeSuffix("/api/native/v1")
        .removeSuffix("/api/native/v1/")
        .trimEnd('/')

    fun absolute(url: String?): String? {
        val value = url?.trim().orEmpty()
        // Null or blank input yields null.
        if (value.isEmpty()) return null
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            return value
        }
        val path = value.trimStart('/')
        return "${siteBase()}/$path"
    }
}
