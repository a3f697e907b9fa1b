/*
 * Groups drawer menu items under one section title, in list order.
 */
package com.calnorel.katalogcepat.ui.shell

internal data class DrawerSection(
    val title: String,
    val items: List<DrawerMenuItem>,
)
