/*
 * Lists a closed set of three kinds: Admin, Gudang and Pengiriman.
 */
package com.calnorel.katalogcepat.ui.dashboard

enum class DashboardKind { Admin, Gudang, Pengiriman }
