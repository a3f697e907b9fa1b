// Stand-in for the Phomemo D30 label printer: a paired device on Robolectric's Bluetooth shadows that reads what the app writes to its RFCOMM socket and decodes the D30 raster back into an image.
package stubs.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import java.io.DataInputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class StubD30Printer(val name: String = "Phomemo D30", val address: String = "DC:0D:30:12:34:56") {

    /** One printed label: [width] dots across the head, [height] rows. */
    class Label(val width: Int, val height: Int, private val dots: BooleanArray) {
        fun isBlack(x: Int, y: Int): Boolean = dots[y * width + x]
    }

    /** Labels in the order they were printed. */
    val labels = LinkedBlockingQueue<Label>()
    private lateinit var device: BluetoothDevice

    /** Turns Bluetooth on and pairs this printer. BLUETOOTH_CONNECT must be granted first (the shadow checks it). */
    fun install(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        listen()
    }

    /** Answers a running discovery as the adapter reports it: this printer found, then discovery finished. */
    fun answerScan(context: Context) {
        context.sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name),
        )
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }

    // Robolectric hands every RFCOMM connect one shared socket until ShadowBluetoothDevice.reset(), and a closed
    // socket does not connect again: each job gets a fresh socket, read on its own thread.
    private fun listen() {
        ShadowBluetoothDevice.reset()
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(SPP)).outputStreamSink
        thread(isDaemon = true, name = "stub-d30") {
            val label = runCatching { readJob(DataInputStream(sink)) }.getOrNull() ?: return@thread
            listen()
            labels.put(label)
        }
    }

    // Init packets 1F 11 xx (02 and 24 take one argument byte), ESC @, then GS v 0 with bytes per row and rows
    // (little endian) and the rows, most significant bit first, 1 = black. Anything else ends the job unread.
    private fun readJob(input: DataInputStream): Label {
        while (true) {
            when (input.readUnsignedByte()) {
                0x1F -> {
                    check(input.readUnsignedByte() == 0x11)
                    val op = input.readUnsignedByte()
                    if (op == 0x02 || op == 0x24) input.readUnsignedByte()
                }
                0x1B -> check(input.readUnsignedByte() == 0x40)
                0x1D -> {
                    check(input.readUnsignedByte() == 0x76 && input.readUnsignedByte() == 0x30 && input.readUnsignedByte() == 0)
                    val bytesPerRow = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)
                    val rows = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)
                    val data = ByteArray(bytesPerRow * rows).also { input.readFully(it) }
                    return Label(bytesPerRow * 8, rows, BooleanArray(bytesPerRow * 8 * rows) { i -> data[i / 8].toInt() and (0x80 shr (i % 8)) != 0 })
                }
                else -> error("not a D30 command")
            }
        }
    }

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
