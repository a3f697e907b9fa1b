package com.calnorel.katalogcepat.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Printer label Phomemo D30: bitmap label diubah jadi raster D30 (1 bit per dot, 1 = hitam)
 * lalu dikirim lewat socket RFCOMM [BluetoothPrinterManager]. Operasi blocking — panggil dari
 * background thread.
 */
class PhomemoD30PrinterClient(private val context: Context) {

    private val link = BluetoothPrinterManager(context)

    /** Cetak [bitmap] (lebar = lebar head, tinggi = panjang label) ke printer [address]. */
    fun printBitmap(address: String, bitmap: Bitmap) {
        link.send(address, encodeRaster(bitmap))
    }

    /**
     * Printer D30 yang sudah dipasangkan, lalu hasil pencarian Bluetooth selama paling lama
     * [timeoutMs] (berhenti lebih cepat bila pencarian selesai). Tanpa izin atau adapter: kosong.
     */
    @SuppressLint("MissingPermission")
    fun discoverPrinters(timeoutMs: Long): List<PairedPrinter> {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        if (!link.hasConnectPermission() || !adapter.isEnabled) return emptyList()
        val found = LinkedHashMap<String, PairedPrinter>()
        fun add(name: String?, address: String) {
            if (name != null && name.contains("D30", ignoreCase = true)) {
                synchronized(found) { found[address] = PairedPrinter(name, address) }
            }
        }
        adapter.bondedDevices.orEmpty().forEach { add(it.name, it.address) }
        // Scanning needs BLUETOOTH_SCAN from Android 12 (location before); without it only the
        // paired printers are returned.
        if (!hasScanPermission()) return synchronized(found) { found.values.toList() }

        val finished = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = IntentCompat.getParcelableExtra(
                            intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java,
                        ) ?: return
                        add(intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: device.name, device.address)
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> finished.countDown()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        try {
            adapter.cancelDiscovery()
            if (adapter.startDiscovery()) finished.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            adapter.cancelDiscovery()
            context.unregisterReceiver(receiver)
        }
        return synchronized(found) { found.values.toList() }
    }

    private fun hasScanPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /** Paket inisialisasi D30, dikirim sebelum header raster. */
        private val INIT = bytes(
            0x1F, 0x11, 0x38,
            0x1F, 0x11, 0x12, 0x1F, 0x11, 0x13,
            0x1F, 0x11, 0x09,
            0x1F, 0x11, 0x11,
            0x1F, 0x11, 0x19,
            0x1F, 0x11, 0x07,
            0x1F, 0x11, 0x0A, 0x1F, 0x11, 0x02, 0x02,
        )

        /**
         * Raster D30: INIT, `1F 11 24 00 1B 40 1D 76 30 00 <byte per baris LE> <baris LE>`, lalu
         * baris demi baris, bit paling kiri = MSB, 1 = hitam. Lebar dibulatkan ke atas per 8 dot.
         */
        fun encodeRaster(bitmap: Bitmap): ByteArray {
            val width = bitmap.width
            val rows = bitmap.height
            val bytesPerRow = (width + 7) / 8
            val out = ByteArrayOutputStream(INIT.size + 14 + bytesPerRow * rows)
            out.write(INIT)
            out.write(
                bytes(
                    0x1F, 0x11, 0x24, 0x00, 0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00,
                    bytesPerRow and 0xFF, bytesPerRow shr 8, rows and 0xFF, rows shr 8,
                ),
            )
            val pixels = IntArray(width)
            val line = ByteArray(bytesPerRow)
            for (y in 0 until rows) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
                line.fill(0)
                for (x in 0 until width) {
                    if (isBlack(pixels[x])) line[x / 8] = (line[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                }
                out.write(line)
            }
            return out.toByteArray()
        }

        // A dot prints when it is mostly opaque and dark; transparent pixels count as paper.
        private fun isBlack(argb: Int): Boolean {
            if (Color.alpha(argb) < 128) return false
            val luma = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000
            return luma < 128
        }

        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    }
}
