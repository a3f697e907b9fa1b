/*
 * Builds the navigation drawer. It picks which menu sections a signed-in user sees from the
 * session's catalog access, admin flag and division. AppDrawerContent reads the session and
 * assembles a list of sections, each made of route, label and icon items. It then renders a header
 * with the user's name and role, each section through DrawerSectionHeader and DrawerNavItem, and a
 * logout entry at the bottom. Taps only pass a route string to onNavigate or call onLogout, so the
 * caller owns the actual navigation. Highlighting compares each item's route with currentRoute
 * through isSelected, where "catalog" also stays lit on "detail/" routes.
 */
package com.calnorel.katalogcepat.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calnorel.katalogcepat.data.SessionStore

@Composable
fun AppDrawerContent(
    sessionStore: SessionStore,
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // Catalog access decides the first section and also switches on the warehouse and shipping
    // sections, so a user with catalog access sees all three.
    val canCatalog = sessionStore.canAccessCatalog()
    val isAdmin = sessionStore.isAdmin
    // Lowercasing and trimming let a stored value such as " Warehouse " still match. A null
    // division leaves both checks below false, so a user without catalog access and without a
    // division gets no sections, only the header and Keluar.
    val division = sessionStore.division?.lowercase()?.trim()
    // Without catalog access, division "warehouse" yields only the Gudang section and "pengiriman"
    // only the Pengiriman section.
    val showWarehouse = canCatalog || division == "warehouse"
    val showShipping = canCatalog || division == "pengiriman"

    // The order of the adds here is the order on screen: the admin or owner menu, then Gudang,
    // then Pengiriman. A section is added only when its flag is true.
    val sections = buildList {
        if (canCatalog) {
            add(
                DrawerSection(
                    if (isAdmin) "Menu Admin" else "Menu Owner",
                    buildList {
                        // Admin-only entries are interleaved, so an admin gets five items
                        // (dashboard, create, catalog, printer, warehouse-map). A non-admin with
                        // catalog access gets two (dashboard, catalog).
                        add(DrawerMenuItem("dashboard", "Dashboard", Icons.Default.Home))
                        if (isAdmin) {
                            add(DrawerMenuItem("create", "Tambah produk", Icons.Default.AddBox))
                        }
                        add(DrawerMenuItem("catalog", "Kelola produk", Icons.Default.Inventory2))
                        if (isAdmin) {
                            add(DrawerMenuItem("printer", "Printer label", Icons.Default.Print))
                            add(DrawerMenuItem("warehouse-map", "Setting map gudang", Icons.Default.Settings))
                        }
                    },
                ),
            )
        }

        if (showWarehouse) {
            // Gudang and Pengiriman both use the label "Dashboard" but have distinct routes, so
            // taps and highlighting still tell them apart.
            add(
                DrawerSection(
                    "Menu Gudang",
                    listOf(
                        DrawerMenuItem("module/gudang", "Dashboard", Icons.Default.Home),
                        DrawerMenuItem("warehouse-map-view", "Map gudang", Icons.Default.Map),
                    ),
                ),
            )
        }

        if (showShipping) {
            add(
                DrawerSection(
                    "Menu Pengiriman",
                    listOf(DrawerMenuItem("module/pengiriman", "Dashboard", Icons.Default.Home)),
                ),
            )
        }
    }

    // The sheet has a fixed 300dp width. The inner column fills its height and scrolls, so the
    // full admin menu plus the logout entry stays reachable on short screens.
    ModalDrawerSheet(
        modifier = Modifier.width(300.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
        ) {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text(
                    text = "Mitra Sejahtera",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                )
                Text(
                    text = "Management Logistik",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(6.dp))
                // Shows "Pengguna" when no user name is stored. The text after the dot comes from
                // roleLabel.
                Text(
                    text = "${sessionStore.userName ?: "Pengguna"} · ${sessionStore.roleLabel()}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The access note appears only for catalog users, with admin and non-admin
                // wording.
                if (canCatalog) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (isAdmin) {
                            "Akses semua divisi (Admin, Gudang, Pengiriman)"
                        } else {
                            "Akses Owner — stock opname Kelola produk"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // Each click lambda captures its own item's route. Selection is recomputed from
            // currentRoute whenever this composable recomposes.
            for (section in sections) {
                DrawerSectionHeader(section.title)
                for (item in section.items) {
                    DrawerNavItem(
                        item = item,
                        selected = isSelected(item.route, currentRoute),
                        onClick = { onNavigate(item.route) },
                    )
                }
            }

            // Adds a gap between the last section and the logout divider.
            Spacer(Modifier.height(24.dp))

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            // Logout is never marked selected. Its icon has no content description because the
            // "Keluar" label already names the action.
            NavigationDrawerItem(
                label = { Text("Keluar") },
                selected = false,
                onClick = onLogout,
                icon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
                modifier = Modifier
                    .padding(NavigationDrawerItemDefaults.ItemPadding)
                    .fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun DrawerSectionHeader(title: String) {
    // The title is uppercased only when drawn, so the section titles built above stay in mixed
    // case. The 28dp start padding is wider than the header's 20dp.
    Text(
        text = title.uppercase(),
        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
    )
}

@Composable
private fun DrawerNavItem(
    item: DrawerMenuItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The item's label doubles as the icon's content description for accessibility services.
    NavigationDrawerItem(
        label = { Text(item.label) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(item.icon, contentDescription = item.label) },
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
    )
}

// Product detail screens count as part of the catalog entry.
private fun isSelected(route: String, currentRoute: String?): Boolean = when (route) {
    "dashboard" -> currentRoute == "dashboard"
    "create" -> currentRoute == "create"
    "catalog" -> currentRoute == "catalog" || currentRoute?.startsWith("detail/") == true
    "warehouse-map" -> currentRoute == "warehouse-map"
    "warehouse-map-view" -> currentRoute == "warehouse-map-view"
    else -> currentRoute == route
}
