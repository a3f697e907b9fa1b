package com.calnorel.katalogcepat.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnorel.katalogcepat.data.SessionStore

/**
 * Home screen of a role: the dashboard's name, who is logged in, and where the drawer leads from
 * here. Everything shown comes from the session.
 */
@Composable
fun DashboardHomeContent(
    sessionStore: SessionStore,
    kind: DashboardKind,
) {
    val title = when (kind) {
        DashboardKind.Admin -> if (sessionStore.isAdmin) "Dashboard Admin" else "Dashboard Owner"
        DashboardKind.Gudang -> "Dashboard Gudang"
        DashboardKind.Pengiriman -> "Dashboard Pengiriman"
    }
    val hint = when (kind) {
        DashboardKind.Admin ->
            if (sessionStore.isAdmin) {
                "Kelola produk, tambah produk, printer label dan map gudang ada di menu."
            } else {
                "Stock opname lewat Kelola produk di menu."
            }
        DashboardKind.Gudang ->
            if (sessionStore.canViewWarehouseMap()) "Buka Map gudang di menu untuk melihat rak dan produknya." else ""
        DashboardKind.Pengiriman -> "Menu pengiriman ada di menu samping."
    }
    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Text(text = title, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(text = "Halo, ${sessionStore.userName ?: "Pengguna"} (${sessionStore.roleLabel()})")
        Spacer(Modifier.height(12.dp))
        Text(text = hint, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
