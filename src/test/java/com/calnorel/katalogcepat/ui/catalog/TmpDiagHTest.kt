package com.calnorel.katalogcepat.ui.catalog

import com.calnorel.katalogcepat.app
import com.calnorel.katalogcepat.camera.CanonCcapiClient
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpDiagHTest {
    @Test fun diag() {
        println("CANDIDATES " + CanonCcapiClient.candidateBases(app()))
        val t = System.currentTimeMillis()
        val r = runBlocking { CanonCcapiClient().discover(app(), "127.0.0.1:1") }
        println("DISCOVER $r in ${System.currentTimeMillis() - t} ms")
    }
}
