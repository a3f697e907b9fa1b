/*
 * Creates the AppContainer in onCreate and exposes it read-only through container.
 */
package com.calnorel.katalogcepat

import android.app.Application

class KatalogCepatApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
