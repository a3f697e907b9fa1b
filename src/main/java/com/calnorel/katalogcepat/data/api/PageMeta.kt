/*
 * Pagination metadata; missing fields fall back to page 1 of 1, 40 per page, and a total of zero.
 */
package com.calnorel.katalogcepat.data.api

import com.google.gson.annotations.SerializedName

data class PageMeta(
    @SerializedName("current_page")
    val currentPage: Int = 1,
    @SerializedName("last_page")
    val lastPage: Int = 1,
    @SerializedName("per_page")
    val perPage: Int = 40,
    val total: Int = 0,
)
