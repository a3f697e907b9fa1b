package com.calnorel.katalogcepat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calnorel.katalogcepat.ui.KatalogApp
import com.calnorel.katalogcepat.ui.theme.KatalogTheme
import com.calnorel.katalogcepat.ui.update.AppUpdateHost

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as KatalogCepatApp).container
        setContent {
            KatalogTheme {
                KatalogApp(container)
                AppUpdateHost()
            }
        }
    }
}
