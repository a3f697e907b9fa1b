package com.calnorel.katalogcepat.ui.catalog

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.IdlingPolicies
import com.calnorel.katalogcepat.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpBisectHTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun check(tag: String, body: @Composable () -> Unit) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        IdlingPolicies.setIdlingResourceTimeout(5, TimeUnit.SECONDS)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { it.setContent { MaterialTheme { Dialog(onDismissRequest = {}) { Surface { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { body() } } } } } }
            try { compose.waitForIdle(); println("BISECT-OK $tag") } catch (e: Throwable) { println("BISECT-FAIL $tag") }
        }
    }

    private fun real(tag: String, wrap: Boolean) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        IdlingPolicies.setIdlingResourceTimeout(5, TimeUnit.SECONDS)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { it.setContent { MaterialTheme { if (wrap) Box(Modifier.fillMaxSize()) { EosR50CaptureDialog("Depan", {}, {}) } else EosR50CaptureDialog("Depan", {}, {}) } } }
            try { compose.waitForIdle(); println("BISECT-OK $tag closed") } catch (e: Throwable) { println("BISECT-FAIL $tag closed") }
            try {
                compose.onNode(androidx.compose.ui.test.hasText("Cara WiFi atau tombol API")).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
                compose.waitForIdle(); println("BISECT-OK $tag open") } catch (e: Throwable) { println("BISECT-FAIL $tag open $e") }
        }
    }

    private fun withPicker(tag: String, picker: Boolean, showDialog: Boolean) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        IdlingPolicies.setIdlingResourceTimeout(5, TimeUnit.SECONDS)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { it.setContent { MaterialTheme { Column(Modifier.fillMaxSize()) {
                if (picker) CategoryPickerField(listOf(com.calnorel.katalogcepat.data.api.CatalogCategory(1L, "Polo Motif", "polo")), 1L, false, {}, {})
                else OutlinedTextField(value = "", onValueChange = {})
                if (showDialog) EosR50CaptureDialog("Depan", {}, {})
            } } } }
            try { compose.waitForIdle(); println("BISECT-OK $tag closed") } catch (e: Throwable) { println("BISECT-FAIL $tag closed") }
            if (!showDialog) return
            try {
                compose.onNode(androidx.compose.ui.test.hasText("Cara WiFi atau tombol API")).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
                compose.waitForIdle(); println("BISECT-OK $tag open") } catch (e: Throwable) { println("BISECT-FAIL $tag open $e") }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    private fun host(tag: String, kind: Int) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        IdlingPolicies.setIdlingResourceTimeout(5, TimeUnit.SECONDS)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { it.setContent { MaterialTheme {
                when (kind) {
                    0 -> Scaffold(topBar = { TopAppBar(title = { Text("X") }) }) { p -> Box(Modifier.padding(p)) { EosR50CaptureDialog("Depan", {}, {}) } }
                    1 -> Column(Modifier.fillMaxSize().verticalScroll(androidx.compose.foundation.rememberScrollState())) { repeat(30) { Text("baris $it") }; EosR50CaptureDialog("Depan", {}, {}) }
                    2 -> ModalNavigationDrawer(drawerContent = { ModalDrawerSheet { Text("menu") } }) { EosR50CaptureDialog("Depan", {}, {}) }
                    else -> FourSidePhotoGrid(picked = FourSidePhotoState(), onDepan = {}, onKanan = {}, onKiri = {}, onBelakang = {})
                }
            } } }
            try { compose.waitForIdle(); println("BISECT-OK $tag closed") } catch (e: Throwable) { println("BISECT-FAIL $tag closed") }
            if (kind == 3) compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("EOS R50 Depan"))[0].performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
            try {
                compose.onNode(androidx.compose.ui.test.hasText("Cara WiFi atau tombol API")).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
                compose.waitForIdle(); println("BISECT-OK $tag open") } catch (e: Throwable) { println("BISECT-FAIL $tag open $e") }
        }
    }

    @Test fun hosts() { host("scaffold", 0); host("scroll", 1); host("drawer", 2); host("grid", 3) }

    @Test fun picker() { withPicker("picker-only", true, false); withPicker("field+dialog", false, true); withPicker("picker+dialog", true, true) }

    @Test fun realDialog() { real("real", false); real("real-wrapped", true) }

    @Test fun parts() {
        val t1 = "Nyalakan WiFi R50 dulu. Ini studio_contoh-01/studio_contoh-02 = remote via HP. EOS-xxxx kosong = set via HP."
        val t2 = "Tombol API di HP (bukan WiFi HP): buka browser ke IP:50000, mis. http://192.168.1.2:50000/ccapi"
        check("t1") { Text(t1, style = MaterialTheme.typography.bodySmall) }
        check("t2") { Text(t2, style = MaterialTheme.typography.bodySmall) }
        check("t2-plain") { Text(t2) }
        check("field") { OutlinedTextField(value = "", onValueChange = {}, singleLine = true, placeholder = { Text("192.168.1.2") }, modifier = Modifier.fillMaxWidth()) }
        check("btn+spinner-off") { TextButton(onClick = {}, content = { Text("Cari API") }) }
        check("t1+t2+field") { Text(t1, style = MaterialTheme.typography.bodySmall); Text(t2, style = MaterialTheme.typography.bodySmall); OutlinedTextField(value = "", onValueChange = {}, singleLine = true, placeholder = { Text("192.168.1.2") }, modifier = Modifier.fillMaxWidth()) }
    }

    @org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp") @Test fun s00() { check("size w320dp-h470dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h900dp") @Test fun s01() { check("size w320dp-h900dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h780dp") @Test fun s02() { check("size w360dp-h780dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w393dp-h851dp") @Test fun s03() { check("size w393dp-h851dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h900dp") @Test fun s04() { check("size w400dp-h900dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp-xxhdpi") @Test fun s05() { check("size w411dp-h914dp-xxhdpi") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi") @Test fun s06() { check("size w360dp-h640dp-xhdpi") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w800dp-h1280dp") @Test fun s07() { check("size w800dp-h1280dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h600dp") @Test fun s08() { check("size w411dp-h600dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @org.robolectric.annotation.Config(qualifiers = "w300dp-h914dp") @Test fun s09() { check("size w300dp-h914dp") { OutlinedTextField(value = "", onValueChange = {}) } }
    @Test fun all() {
        check("text") { Text("Nyalakan WiFi R50 dulu. Ini studio_contoh-01/studio_contoh-02 = remote via HP. EOS-xxxx kosong = set via HP.") }
        check("field-placeholder") { OutlinedTextField(value = "", onValueChange = {}, singleLine = true, placeholder = { Text("192.168.1.2") }, modifier = Modifier.fillMaxWidth()) }
        check("field-plain") { OutlinedTextField(value = "", onValueChange = {}, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        check("field-nofill") { OutlinedTextField(value = "", onValueChange = {}, singleLine = true) }
        check("button") { TextButton(onClick = {}) { Text("Cari API") } }
        check("many") { repeat(12) { Text("Baris $it dengan teks yang agak panjang untuk dibungkus") } }
    }
}
