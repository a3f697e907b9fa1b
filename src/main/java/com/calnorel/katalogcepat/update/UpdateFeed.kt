package com.calnorel.katalogcepat.update

/** One entry of the update feed: the offered build, its notes, and where its APK lies. */
data class UpdateFeed(
    val versionCode: Int,
    val versionName: String,
    val notes: String?,
    val apkUrl: String,
)
