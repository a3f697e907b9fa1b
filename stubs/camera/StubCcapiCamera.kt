// Stand-in for a Canon EOS R50's Camera Control API (CCAPI) over Wi-Fi: an HTTP server on 127.0.0.1 with an in-memory SD card.
package stubs.camera

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the calls CanonCcapiClient makes, with the version segment as the client sends it (also an
 * empty one): `GET /ccapi` and `/ccapi/<ver>` list the API; `POST /ccapi/<ver>/shooting/control/shutterbutton`
 * shoots a JPEG onto the card folder 100CANON; `GET /ccapi/<ver>/event/polling` reports the files added since
 * the last poll; `GET /ccapi/<ver>/contents[/sd[/100CANON]]` list the card; `GET .../100CANON/<file>` gives the file.
 */
class StubCcapiCamera(port: Int = 0) {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val card = linkedMapOf<String, ByteArray>()
    private val added = mutableListOf<String>()

    /** host:port, as typed into the app's "IP kamera" field. */
    val address: String get() = "127.0.0.1:${server.address.port}"

    /** Names of the files on the card, oldest first. */
    val files: List<String> get() = synchronized(this) { card.keys.toList() }

    init {
        server.createContext("/ccapi") { ex -> ex.use { handle(it) } }
    }

    fun start(): StubCcapiCamera = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) = synchronized(this) {
        val path = ex.requestURI.rawPath
        // "/ccapi", "/ccapi/<ver>", "/ccapi/<ver>/<rest...>"; <ver> may be empty ("/ccapi//...").
        val segs = path.removePrefix("/ccapi").split('/').drop(1)
        val ver = segs.firstOrNull()
        val rest = segs.drop(1)
        val root = "http://$address/ccapi/${ver ?: "ver100"}"
        when {
            ver == null || (rest.isEmpty() && ex.requestMethod == "GET") ->
                json(ex, 200, JSONObject().put(ver ?: "ver100", JSONArray(listOf(
                    apiEntry("$root/shooting/control/shutterbutton", get = false, post = true),
                    apiEntry("$root/event/polling", get = true, post = false),
                    apiEntry("$root/contents", get = true, post = false),
                ))))
            rest == listOf("shooting", "control", "shutterbutton") && ex.requestMethod == "POST" -> {
                val name = "IMG_%04d.JPG".format(card.size + 1)
                card[name] = shoot(name)
                added += "/ccapi/$ver/contents/sd/100CANON/$name"
                json(ex, 200, JSONObject())
            }
            rest == listOf("event", "polling") && ex.requestMethod == "GET" -> {
                val body = JSONObject()
                if (added.isNotEmpty()) body.put("addedcontents", JSONArray(added.toList()))
                added.clear()
                json(ex, 200, body)
            }
            rest == listOf("contents") -> json(ex, 200, urls("$root/contents/sd"))
            rest == listOf("contents", "sd") -> json(ex, 200, urls("$root/contents/sd/100CANON"))
            rest == listOf("contents", "sd", "100CANON") ->
                json(ex, 200, urls(*card.keys.map { "$root/contents/sd/100CANON/$it" }.toTypedArray()))
            rest.size == 4 && rest.take(3) == listOf("contents", "sd", "100CANON") && card.containsKey(rest[3]) ->
                send(ex, 200, "image/jpeg", card.getValue(rest[3]))
            else -> json(ex, 404, JSONObject().put("message", "Not found"))
        }
    }

    /** A small JPEG of a test card with the file name on it. */
    private fun shoot(name: String): ByteArray {
        val img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(40, 90, 160)
        g.fillRect(0, 0, 320, 240)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
        g.drawString(name, 60, 130)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun apiEntry(path: String, get: Boolean, post: Boolean) =
        JSONObject().put("path", path).put("get", get).put("post", post).put("put", false).put("delete", false)

    private fun urls(vararg u: String) = JSONObject().put("url", JSONArray(u.toList()))

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) =
        send(ex, code, "application/json", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Runs the stand-in camera alone: `StubCcapiCameraKt [port]`, default 8080 like the camera. */
fun main(args: Array<String>) {
    val cam = StubCcapiCamera(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in EOS R50 CCAPI on http://${cam.address}/ccapi")
}
