package com.calnorel.katalogcepat.update

sealed class UpdateCheckResult {
    /** The feed offers a build newer than the installed one. */
    data class Available(val feed: UpdateFeed) : UpdateCheckResult()

    data object UpToDate : UpdateCheckResult()

    data class Failed(val message: String?) : UpdateCheckResult()
}
