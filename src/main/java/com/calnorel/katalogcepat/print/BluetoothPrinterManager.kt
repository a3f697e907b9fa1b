package com.calnorel.katalogcepat.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

/**
 * Kirim data cetak ke printer Bluetooth yang sudah ter-pairing (operasi socket
 * berat di sini — panggil dari background thread).
 */
class BluetoothPrinterManager(private val context: Context) {

    // UUID SPP (Serial Port Profile) — standar printer thermal (Rongta D30 dkk).
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private fun adapter(): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Below Android 12 BLUETOOTH_CONNECT is not a runtime permission, so older versions always
     * count as granted.
     */
    fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    fun isBluetoothEnabled(): Boolean = adapter()?.isEnabled == true

    /** Daftar printer yang sudah dipasangkan (paired) di setelan ponsel, urut nama. */
    @SuppressLint("MissingPermission")
    fun pairedPrinters(): List<PairedPrinter> {
        if (!hasConnectPermission()) return emptyList()
        // Without the permission or an adapter the list is empty; a device with a null or blank
        // name shows its address instead.
        return (adapter()?.bondedDevices ?: emptySet())
            .map { PairedPrinter(it.name?.takeIf { n -> n.isNotBlank() } ?: it.address, it.address) }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Sambung ke printer [address] lalu tulis [payload] (ESC/POS). Coba koneksi
     * aman dulu, lalu fallback insecure. Lempar [IllegalStateException] dengan
     * pesan manusiawi bila gagal.
     */
    @SuppressLint("MissingPermission")
    fun send(address: String, payload: ByteArray) {
        if (!hasConnectPermission()) error("Izin Bluetooth belum diberikan.")
        val adp = adapter() ?: error("Bluetooth tidak tersedia.")
        if (!adp.isEnabled) error("Bluetooth masih mati. Nyalakan dulu.")

        val device = try {
            adp.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            // A malformed address fails here as IllegalArgumentException, before any socket is
            // opened.
            throw IllegalArgumentException("Alamat printer tidak valid.")
        }

        // An ongoing discovery scan slows an RFCOMM connect, so it is cancelled first.
        adp.cancelDiscovery()

        var lastError: Exception? = null
        // Secure socket first, then insecure. Each attempt closes its own socket, and only the
        // last failure's message is reported.
        for (insecure in listOf(false, true)) {
            var socket: BluetoothSocket? = null
            try {
                socket = if (insecure) {
                    device.createInsecureRfcommSocketToServiceRecord(sppUuid)
                } else {
                    device.createRfcommSocketToServiceRecord(sppUuid)
                }
                socket.connect()
                writeInChunks(socket, payload)
                // The finally block still runs, so the socket closes only after the final pause in
                // writeInChunks.
                return // sukses
            } catch (ex: Exception) {
                lastError = ex
            } finally {
                try { socket?.close() } catch (_: IOException) {}
            }
        }
        error("Gagal cetak ke printer: ${lastError?.message ?: "koneksi putus"}")
    }

    /** Tulis per 512 byte dengan jeda kecil, flush tiap potong. */
    @Throws(IOException::class, InterruptedException::class)
    private fun writeInChunks(socket: BluetoothSocket, payload: ByteArray) {
        val out = socket.outputStream
        var offset = 0
        val chunk = 512
        while (offset < payload.size) {
            val len = minOf(chunk, payload.size - offset)
            out.write(payload, offset, len)
            out.flush()
            offset += len
            // There is a pause only between chunks, so 1200 bytes go as 512, 512 and 176 with two
            // 15 ms pauses.
            if (offset < payload.size) Thread.sleep(15)
        }
        // Jeda akhir sebelum socket ditutup.
        Thread.sleep(250)
    }
}
