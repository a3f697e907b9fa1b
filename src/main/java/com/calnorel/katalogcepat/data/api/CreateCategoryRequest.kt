package com.calnorel.katalogcepat.data.api

/**
 * Body for creating a category; only the name is sent, the server makes the slug.
 */
data class CreateCategoryRequest(
    val name: String,
)
