// Stand-in for the shop's backend: an in-memory HTTP server on 127.0.0.1 answering every call of data/api and the update feed.
package stubs.backend

import com.calnorel.katalogcepat.BuildConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.ceil

/**
 * The stand-in backend: every route of data/api under [baseUrl] (http://127.0.0.1:PORT/api/native/v1/), plus
 * `/storage/...` (uploaded photos; products carry relative `storage/catalog/...` paths that the app makes absolute
 * through MediaUrls), `/updates/android/katalog-cepat.json` (the update feed, 404 while [feed] is null) and its `apkUrl`.
 *
 * Data, public so tests can read and change it (inside `synchronized(StubBackend) { }`): [users], [tokens] (token to
 * username), [categories], [products] (each sleeve style is its own product; those of one [Product.group] are
 * siblings), [maps], [racks] ([Rack.productIds]), [files] (path to upload), [stockLog] (each adjust-stock), [feed],
 * [calls] ("METHOD /path" of each request). [reset] restores the seed.
 *
 * Seed users (username/password): admin/admin123 (division admin, is_admin), owner/owner123 (division owner,
 * catalog_stock_opname), gudang/gudang123 (warehouse), kirim/kirim123 (pengiriman), nonaktif/nonaktif123
 * (warehouse, inactive), keuangan/keuangan123 (keuangan, not served by the app).
 * Rules: a wrong password gives 401, an inactive user's token 401; the catalog needs admin, catalog_stock_opname or
 * all_divisions_access (else 403), adjust-stock admin or the permission; the map is seen by those and warehouse
 * staff, changed by admins only (`can_edit`). The seed feed carries the app's own version (no offer); set [feed] to a
 * higher versionCode to offer an update.
 */
object StubBackend {
    class User(
        val id: Long, val username: String, var password: String, var fullName: String, var division: String,
        var isAdmin: Boolean = false, var allDivisionsAccess: Boolean = false, var isActive: Boolean = true,
        var catalogStockOpname: Boolean = false,
    )
    class Category(val id: Long, var name: String, var slug: String)
    class Variant(val id: Long, var size: String, var sku: String, var stock: Double, var price: Double, var isActive: Boolean = true)
    class Product(
        val id: Long, var group: Long, var baseName: String, var style: String?, var name: String, var sku: String,
        var cogs: Double, var price: Double, var stock: Double = 0.0, var location: String? = null,
        var categoryId: Long? = null, var barcode: String? = sku, var isActive: Boolean = true,
    ) {
        val variants = mutableListOf<Variant>()
        /** zone (depan, samping_kanan, samping_kiri, belakang) to a key of [files]. */
        val photos = linkedMapOf<String, String>()
        val totalStock get() = if (variants.isEmpty()) stock else variants.sumOf { it.stock }
        val imageUrl get() = photos["depan"] ?: photos.values.firstOrNull()
    }
    class WarehouseMap(val id: Long, var name: String, var widthM: Double = 20.0, var depthM: Double = 12.0, var heightM: Double = 4.0)
    class Rack(
        val id: Long, val mapId: Long, var code: String, var name: String? = null, var xM: Double = 0.0, var yM: Double = 0.0,
        var widthM: Double = 1.2, var depthM: Double = 0.6, var heightM: Double = 2.2, var levels: Int = 4,
        var rotationDeg: Int = 0, var color: String = "#0F766E", var notes: String? = null,
    ) { val productIds = mutableListOf<Long>() }
    class Upload(val contentType: String, val bytes: ByteArray, val fileName: String = "")
    class StockAdjustment(val productId: Long, val username: String, val reason: String, val before: Double, val after: Double)
    /** The update feed; [apk] null makes the download 404. */
    class Feed(var versionCode: Int, var versionName: String, var notes: String? = null, var apk: ByteArray? = fakeApk(versionName))

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, String>()
    val categories = mutableListOf<Category>()
    val products = mutableListOf<Product>()
    val maps = mutableListOf<WarehouseMap>()
    val racks = mutableListOf<Rack>()
    val files = mutableMapOf<String, Upload>()
    val stockLog = mutableListOf<StockAdjustment>()
    val calls = mutableListOf<String>()
    var feed: Feed? = null

    val SIZES = listOf("S", "M", "L", "XL", "XXL", "3XL", "4XL", "5XL")
    const val PRICE_STEP_ABOVE_XL = 10000.0
    val STYLES = linkedMapOf("pendek" to "Pendek", "panjang" to "Panjang", "tiga_perempat" to "3/4")
    private val ZONES = linkedMapOf("depan" to "Depan", "samping_kanan" to "Samping kanan", "samping_kiri" to "Samping kiri", "belakang" to "Belakang")

    private val gson = Gson()
    private val ids = HashMap<String, Long>()
    private var server: HttpServer? = null
    var port = 0; private set
    val siteUrl get() = "http://127.0.0.1:$port"
    val baseUrl get() = "$siteUrl/api/native/v1/"
    val feedUrl get() = "$siteUrl/updates/android/katalog-cepat.json"

    /** Starts once per JVM (on the port of a preset katalog.apiBaseUrl, as surefire sets it, else an ephemeral one). */
    @Synchronized
    fun ensureStarted(): String {
        if (server == null) {
            val preset = System.getProperty("katalog.apiBaseUrl")
                ?.let { Regex("^http://127\\.0\\.0\\.1:(\\d+)/").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
            try { start(preset) } catch (e: BindException) { start(0) }
        }
        return baseUrl
    }

    @Synchronized
    fun start(wantedPort: Int) {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        thread(isDaemon = true) { s.start() }.join() // its dispatcher thread inherits daemon, so tests can end
        server = s
        port = s.address.port
        System.setProperty("katalog.apiBaseUrl", baseUrl)
        System.setProperty("katalog.updateFeedUrl", feedUrl)
        reset()
    }

    @Synchronized
    fun reset() {
        listOf(users, tokens, categories, products, maps, racks, files, stockLog, calls, ids).forEach {
            if (it is MutableMap<*, *>) it.clear() else (it as MutableList<*>).clear()
        }
        users += User(id("user"), "admin", "admin123", "Administrator", "admin", isAdmin = true)
        users += User(id("user"), "owner", "owner123", "Pemilik Toko", "owner", catalogStockOpname = true)
        users += User(id("user"), "gudang", "gudang123", "Staf Gudang", "warehouse")
        users += User(id("user"), "kirim", "kirim123", "Staf Pengiriman", "pengiriman")
        users += User(id("user"), "nonaktif", "nonaktif123", "Akun Nonaktif", "warehouse", isActive = false)
        users += User(id("user"), "keuangan", "keuangan123", "Staf Keuangan", "keuangan")
        listOf("Polo Motif", "Kaos Polos", "Kemeja").forEach { categories += Category(id("category"), it, slug(it)) }
        val pendek = seedProduct(null, "Polo Batik Parang", "pendek", "PBP-PDK", 90000.0, 150000.0, "A-01", 1,
            mapOf("S" to 5.0, "M" to 8.0, "L" to 6.0, "XL" to 3.0, "XXL" to 2.0), "depan" to 0x1E6F5C, "belakang" to 0x289672)
        seedProduct(pendek.group, "Polo Batik Parang", "panjang", "PBP-PJG", 100000.0, 175000.0, "A-01", 1,
            mapOf("M" to 4.0, "L" to 4.0, "XL" to 2.0), "depan" to 0x29BB89)
        seedProduct(null, "Kaos Polos Hitam", null, "KPH", 35000.0, 60000.0, "B-02", 2, mapOf("S" to 10.0, "M" to 12.0, "L" to 9.0))
        seedProduct(null, "Kemeja Flanel Merah", null, "KFM", 80000.0, 135000.0, "C-01", 3, emptyMap(), "depan" to 0xB91C1C).stock = 7.0
        val map = WarehouseMap(id("map"), "Gudang Utama").also { maps += it }
        racks += Rack(id("rack"), map.id, "A-01", "Rak Polo", 1.0, 1.0).apply { productIds += pendek.id }
        racks += Rack(id("rack"), map.id, "B-02", "Rak Kaos", 4.0, 1.0, color = "#1D4ED8")
        feed = Feed(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    }

    private fun seedProduct(
        group: Long?, base: String, style: String?, sku: String, cogs: Double, price: Double, location: String,
        categoryId: Long, stock: Map<String, Double>, vararg photos: Pair<String, Int>,
    ): Product {
        val p = newProduct(group, base, style, sku, cogs, price, location, categoryId, stock.keys.toList())
        p.variants.forEach { it.stock = stock.getValue(it.size) }
        photos.forEach { (zone, rgb) -> savePhoto(p, zone, fakeJpeg(rgb)) }
        return p
    }

    private fun newProduct(group: Long?, base: String, style: String?, sku: String, cogs: Double, price: Double,
                           location: String?, categoryId: Long?, sizes: List<String>): Product {
        val id = id("product")
        val name = if (style == null) base else "$base Lengan ${STYLES[style]}"
        return Product(id, group ?: id, base, style, name, sku, cogs, price, location = location, categoryId = categoryId).also { p ->
            sizes.forEach { p.variants += Variant(id("variant"), it, "$sku-$it", 0.0, sizePrice(price, it)) }
            products += p
        }
    }

    private fun sizePrice(price: Double, size: String) = price + PRICE_STEP_ABOVE_XL * (SIZES.indexOf(size) - 3).coerceAtLeast(0)
    private fun id(kind: String) = ids.merge(kind, 1L, Long::plus)!!
    private fun slug(name: String) = name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun savePhoto(p: Product, zone: String, up: Upload) {
        p.photos[zone]?.let(files::remove)
        val ext = when { "png" in up.contentType -> "png"; "webp" in up.contentType -> "webp"; else -> "jpg" }
        val path = "storage/catalog/${p.id}-$zone-${id("file")}.$ext"
        files[path] = up
        p.photos[zone] = path
    }

    private val jpegs = HashMap<Int, Upload>()

    /** A 96x96 JPEG of one colour with a white block (seed photos; tests may upload it). */
    fun fakeJpeg(rgb: Int): Upload = jpegs.getOrPut(rgb) {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(rgb); fillRect(0, 0, 96, 96); color = Color.WHITE; fillRect(30, 20, 36, 56); dispose() }
        Upload("image/jpeg", ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray(), "seed.jpg")
    }

    fun fakeApk(versionName: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.calnorel.katalogcepat\" android:versionName=\"$versionName\"/>".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()


    private class HttpError(val status: Int, message: String, val field: String? = null) : Exception(message)
    private class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")
    private class Route(val method: String, val pattern: Regex, val handler: Req.() -> Any)

    private class Req(val ex: HttpExchange, val groups: List<String>, val body: ByteArray) {
        val id get() = groups[0].toLong()
        val query: Map<String, String> by lazy {
            ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }
        fun json(): JsonObject = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }

        val fields = mutableMapOf<String, String>()
        val uploads = mutableMapOf<String, Upload>()
        /** Parses multipart/form-data into [fields] and [uploads]. */
        fun form(): Req = apply {
            val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
            if (boundary.isEmpty()) throw HttpError(400, "Harus multipart/form-data.")
            for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
                val cut = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
                val head = part.substring(0, cut)
                val bytes = part.substring(cut + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val name = Regex("(?<![a-z])name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (file == null) fields[name] = String(bytes, Charsets.UTF_8)
                else if (bytes.isNotEmpty()) uploads[name] = Upload(
                    Regex("(?i)content-type:\\s*([^\\s;]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream", bytes, file)
            }
        }

        fun user(): User {
            val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            return tokens[token]?.let { n -> users.find { it.username == n } }?.takeIf { it.isActive }
                ?: throw HttpError(401, "Unauthenticated.")
        }
    }

    private val routes = mutableListOf<Route>()
    private fun route(method: String, path: String, handler: Req.() -> Any) {
        routes += Route(method, Regex(path.replace("{id}", "(\\d+)")), handler)
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val path = ex.requestURI.path
        val reply = try {
            synchronized(this) {
                calls += "${ex.requestMethod} $path"
                val hits = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
                val (r, m) = hits.firstOrNull { it.first.method == ex.requestMethod }
                    ?: throw HttpError(if (hits.isEmpty()) 404 else 405, if (hits.isEmpty()) "Not found." else "Method not allowed.")
                val out = r.handler(Req(ex, m.groupValues.drop(1), body))
                out as? Reply ?: Reply(200, gson.toJson(out).toByteArray())
            }
        } catch (e: HttpError) {
            val err = linkedMapOf<String, Any>("message" to e.message.orEmpty())
            e.field?.let { err["errors"] = mapOf(it to listOf(e.message)) }
            Reply(e.status, gson.toJson(err).toByteArray())
        } catch (e: Exception) {
            Reply(500, gson.toJson(mapOf("message" to e.toString())).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun fail(field: String?, message: String, status: Int = 422): Nothing = throw HttpError(status, message, field)
    private fun created(body: Any) = Reply(201, gson.toJson(body).toByteArray())


    private fun canCatalog(u: User) = u.isAdmin || u.division == "admin" || u.catalogStockOpname || u.allDivisionsAccess
    private fun canEditMap(u: User) = u.isAdmin || u.division == "admin"
    private fun Req.catalogUser() = user().also { if (!canCatalog(it)) fail(null, "Tidak punya akses katalog.", 403) }
    private fun Req.mapViewer() = user().also {
        if (!canCatalog(it) && it.division != "warehouse") fail(null, "Tidak punya akses mapping gudang.", 403)
    }
    private fun Req.mapEditor() = user().also { if (!canEditMap(it)) fail(null, "Hanya admin yang bisa mengatur mapping gudang.", 403) }


    private fun userJson(u: User) = linkedMapOf(
        "id" to u.id, "username" to u.username, "full_name" to u.fullName, "division" to u.division, "is_admin" to u.isAdmin,
        "all_divisions_access" to u.allDivisionsAccess, "is_active" to u.isActive,
        "permissions" to mapOf("catalog_stock_opname" to u.catalogStockOpname),
    )

    private fun categoryJson(c: Category) = mapOf("id" to c.id, "name" to c.name, "slug" to c.slug)

    private fun productJson(p: Product): Map<String, Any?> {
        val group = products.filter { it.group == p.group }
        return linkedMapOf(
            "id" to p.id, "name" to p.name, "sku" to p.sku, "barcode" to p.barcode, "cogs" to p.cogs, "price_offline" to p.price,
            "stock" to p.totalStock, "warehouse_location" to p.location, "category_id" to p.categoryId,
            "category_name" to categories.find { it.id == p.categoryId }?.name,
            "image_url" to p.imageUrl,
            "views" to ZONES.map { (z, l) -> mapOf("zone" to z, "label" to l, "image_url" to p.photos[z], "has_image" to (z in p.photos)) },
            "is_active" to p.isActive, "style" to p.style, "base_name" to p.baseName,
            "missing_styles" to STYLES.keys.filter { s -> group.none { it.style == s } },
            "skus" to group.flatMap { q ->
                val label = STYLES[q.style] ?: "Induk"
                listOf(mapOf("label" to label, "sku" to q.sku)) + q.variants.map { mapOf("label" to "$label ${it.size}", "sku" to it.sku, "size" to it.size) }
            },
            "variants" to p.variants.map {
                mapOf("id" to it.id, "sku" to it.sku, "barcode" to it.sku, "size" to it.size, "stock" to it.stock,
                    "price_offline" to it.price, "is_active" to it.isActive)
            },
        )
    }

    private fun mapJson(m: WarehouseMap) = linkedMapOf("id" to m.id, "name" to m.name, "width_m" to m.widthM, "depth_m" to m.depthM, "height_m" to m.heightM)
    private fun assignedIds() = racks.flatMap { it.productIds }.distinct()

    private fun mapListJson(u: User) = mapOf(
        "maps" to maps.map { m -> mapJson(m) + ("rack_count" to racks.count { it.mapId == m.id }) },
        "assigned_product_ids" to assignedIds(), "can_edit" to canEditMap(u),
    )

    private fun mapDetailJson(m: WarehouseMap, u: User) = mapOf(
        "map" to mapJson(m), "assigned_product_ids" to assignedIds(), "can_edit" to canEditMap(u),
        "racks" to racks.filter { it.mapId == m.id }.map { r ->
            linkedMapOf(
                "id" to r.id, "code" to r.code, "name" to r.name, "x_m" to r.xM, "y_m" to r.yM, "width_m" to r.widthM,
                "depth_m" to r.depthM, "height_m" to r.heightM, "levels" to r.levels, "rotation_deg" to r.rotationDeg,
                "color" to r.color, "notes" to r.notes,
                "products" to r.productIds.mapNotNull { id -> products.find { it.id == id } }.map { p ->
                    mapOf("id" to p.id, "name" to p.name, "sku" to p.sku, "barcode" to p.barcode, "stock" to p.totalStock,
                        "style" to p.style, "image_url" to p.imageUrl)
                },
            )
        },
    )


    private fun product(id: Long) = products.find { it.id == id } ?: fail(null, "Produk tidak ditemukan.", 404)
    private fun map(id: Long) = maps.find { it.id == id } ?: fail(null, "Gudang tidak ditemukan.", 404)
    private fun rack(id: Long) = racks.find { it.id == id } ?: fail(null, "Rak tidak ditemukan.", 404)

    private fun skuTaken(sku: String, except: Long? = null) = products.any { p ->
        p.id != except && (p.sku.equals(sku, true) || p.variants.any { it.sku.equals(sku, true) })
    }

    private fun number(raw: String?, field: String, label: String, required: Boolean): Double {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return if (required) fail(field, "$label wajib diisi.") else 0.0
        return v.toDoubleOrNull()?.takeIf { it >= 0 } ?: fail(field, "$label harus angka.")
    }

    private fun sizes(raw: String?): List<String> =
        runCatching { JsonParser.parseString(raw).asJsonArray.map { it.asString.trim() } }.getOrDefault(emptyList()).filter { it.isNotEmpty() }.distinct()

    private fun categoryOf(raw: String?): Long? = raw?.trim()?.takeIf { it.isNotEmpty() }?.let { v ->
        v.toLongOrNull()?.takeIf { id -> categories.any { it.id == id } } ?: fail("category_id", "Kategori tidak ditemukan.")
    }

    private class Spec(val style: String?, val sku: String, val cogs: Double, val price: Double, val sizes: List<String>)

    private fun spec(f: Map<String, String>, style: String?, sku: String, cogs: String, price: String, sizes: String, taken: Set<String>): Spec {
        val s = f[sku]?.trim().orEmpty().ifEmpty { fail(sku, "SKU wajib diisi.") }
        val list = sizes(f[sizes])
        (listOf(s) + list.map { "$s-$it" }).forEach { if (skuTaken(it) || it.lowercase() in taken) fail(sku, "SKU $it sudah dipakai.") }
        return Spec(style, s, number(f[cogs], cogs, "Modal", false), number(f[price], price, "Harga jual", true), list)
    }

    init {
        val a = "/api/native/v1"
        val p = "$a/simple-catalog/products/{id}"

        route("POST", "$a/login") {
            val b = json()
            val username = b.str("username")?.trim().orEmpty()
            val password = b.str("password").orEmpty()
            if (username.isEmpty() || password.isEmpty()) fail("username", "Username dan password wajib diisi.")
            val u = users.find { it.username.equals(username, true) && it.password == password }
                ?: fail("username", "Username atau password salah.", 401)
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = u.username
            mapOf("token" to token, "user" to userJson(u))
        }

        route("GET", "$a/simple-catalog/meta") {
            catalogUser()
            mapOf("sizes" to SIZES, "price_step_above_xl" to PRICE_STEP_ABOVE_XL, "categories" to categories.map(::categoryJson),
                "default_category_id" to categories.find { it.slug == "polo-motif" }?.id)
        }
        route("GET", "$a/simple-catalog/categories") { catalogUser(); mapOf("data" to categories.map(::categoryJson)) }
        route("POST", "$a/simple-catalog/categories") {
            catalogUser()
            val name = json().str("name")?.trim().orEmpty().ifEmpty { fail("name", "Nama kategori wajib diisi.") }
            if (categories.any { it.name.equals(name, true) || it.slug == slug(name) }) fail("name", "Kategori $name sudah ada.")
            val c = Category(id("category"), name, slug(name)).also { categories += it }
            created(mapOf("message" to "Kategori dibuat.", "data" to categoryJson(c)))
        }

        route("GET", "$a/simple-catalog/products") {
            catalogUser()
            val q = query["q"]?.trim().orEmpty().lowercase()
            val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val per = query["per_page"]?.toIntOrNull()?.coerceIn(1, 200) ?: 40
            val hits = products.sortedByDescending { it.id }.filter { x ->
                q.isEmpty() || (listOf(x.name, x.sku, x.barcode, x.location, categories.find { it.id == x.categoryId }?.name) +
                    x.variants.map { it.sku }).any { it?.lowercase()?.contains(q) == true }
            }
            mapOf("data" to hits.drop((page - 1) * per).take(per).map(::productJson),
                "meta" to mapOf("current_page" to page, "last_page" to maxOf(1, ceil(hits.size / per.toDouble()).toInt()),
                    "per_page" to per, "total" to hits.size))
        }

        route("POST", "$a/simple-catalog/products") {
            catalogUser()
            val f = form().fields
            val name = f["name"]?.trim().orEmpty().ifEmpty { fail("name", "Nama produk wajib diisi.") }
            val category = categoryOf(f["category_id"])
            val styles = STYLES.keys.filter { f["has_$it"] == "1" }
            val taken = mutableSetOf<String>()
            val specs = (if (styles.isEmpty()) listOf<String?>(null) else styles).map { s ->
                val x = if (s == null) "" else "_$s"
                spec(f, s, "sku$x", "cogs$x", if (s == null) "price_offline" else "price$x", "sizes$x", taken)
                    .also { sp -> taken += (listOf(sp.sku) + sp.sizes.map { "${sp.sku}-$it" }).map { it.lowercase() } }
            }
            var group: Long? = null
            val made = specs.map { sp ->
                newProduct(group, name, sp.style, sp.sku, sp.cogs, sp.price, f["warehouse_location"]?.trim(), category, sp.sizes).also { np ->
                    group = np.group
                    ZONES.keys.forEach { z -> (sp.style?.let { uploads["photo_${it}_$z"] } ?: uploads["photo_$z"])?.let { savePhoto(np, z, it) } }
                }
            }
            created(mapOf("message" to "Produk dibuat.", "data" to made.map(::productJson)))
        }

        route("GET", p) { catalogUser(); mapOf("data" to productJson(product(id))) }

        route("POST", p) {
            catalogUser()
            val x = product(id)
            val f = form().fields
            val name = f["name"]?.trim().orEmpty().ifEmpty { fail("name", "Nama produk wajib diisi.") }
            val sku = f["sku"]?.trim().orEmpty().ifEmpty { fail("sku", "SKU wajib diisi.") }
            if (skuTaken(sku, x.id)) fail("sku", "SKU $sku sudah dipakai.")
            val price = number(f["price_offline"], "price_offline", "Harga jual", true)
            val cogs = number(f["cogs"], "cogs", "Modal", false)
            val category = categoryOf(f["category_id"]) ?: x.categoryId
            if (x.barcode == x.sku) x.barcode = sku
            x.name = name; x.sku = sku; x.price = price; x.cogs = cogs; x.categoryId = category
            f["warehouse_location"]?.let { x.location = it.trim() }
            x.variants.forEach { it.sku = "$sku-${it.size}"; it.price = sizePrice(price, it.size) }
            ZONES.keys.forEach { z -> uploads["photo_$z"]?.let { savePhoto(x, z, it) } }
            mapOf("message" to "Produk diperbarui.", "data" to productJson(x))
        }

        route("DELETE", p) {
            catalogUser()
            val x = product(id)
            products.remove(x)
            x.photos.values.forEach(files::remove)
            racks.forEach { it.productIds.remove(x.id) }
            mapOf("message" to "Produk ${x.name} dihapus.")
        }

        route("POST", "$p/adjust-stock") {
            val u = user()
            if (!u.isAdmin && !u.catalogStockOpname && !u.allDivisionsAccess) fail(null, "Tidak punya izin stock opname.", 403)
            val x = product(id)
            val b = json()
            val reason = b.str("reason")?.trim().orEmpty().ifEmpty { fail("reason", "Alasan wajib diisi.") }
            val before = x.totalStock
            val rows = b.getAsJsonArray("sizes")
            if (rows != null) {
                val set = rows.map { it.asJsonObject }.map { r ->
                    val v = x.variants.find { it.id == r.dbl("variant_id")?.toLong() } ?: fail("sizes", "Ukuran tidak ditemukan di produk ini.")
                    v to number(r.str("physical_qty"), "sizes", "Stok fisik ${v.size}", true)
                }
                set.forEach { (v, q) -> v.stock = q }
            } else {
                if (x.variants.isNotEmpty()) fail("sizes", "Produk punya ukuran: isi stok per ukuran.")
                x.stock = number(b.str("physical_qty"), "physical_qty", "Stok fisik", true)
            }
            stockLog += StockAdjustment(x.id, u.username, reason, before, x.totalStock)
            mapOf("ok" to true, "message" to "Stock opname disimpan.", "stock_before" to before, "stock_after" to x.totalStock, "data" to productJson(x))
        }

        route("POST", "$p/add-sleeve") {
            catalogUser()
            val x = product(id)
            val f = form().fields
            val style = f["style"]?.trim().orEmpty()
            val label = STYLES[style] ?: fail("style", "Model lengan tidak dikenal.")
            if (products.any { it.group == x.group && it.style == style }) fail("style", "Lengan $label sudah ada.")
            val sp = spec(f, style, "sku", "cogs", "price_offline", "sizes", emptySet())
            val location = f["warehouse_location"]?.trim()?.ifEmpty { null } ?: x.location
            val np = newProduct(x.group, x.baseName, style, sp.sku, sp.cogs, sp.price, location, x.categoryId, sp.sizes)
            uploads["photo"]?.let { savePhoto(np, "depan", it) }
            mapOf("message" to "Lengan $label ditambahkan.", "data" to productJson(np))
        }

        val w = "$a/warehouse-map"
        route("GET", w) { mapListJson(mapViewer()) }
        route("POST", w) {
            val u = mapEditor()
            val b = json()
            val name = b.str("name")?.trim().orEmpty().ifEmpty { fail("name", "Nama gudang wajib diisi.") }
            created(mapDetailJson(WarehouseMap(id("map"), name).also { maps += it; sizeMap(it, b) }, u))
        }
        route("GET", "$w/{id}") { val u = mapViewer(); mapDetailJson(map(id), u) }
        route("PUT", "$w/{id}") {
            val u = mapEditor()
            val m = map(id)
            val b = json()
            b.str("name")?.trim()?.let { m.name = it.ifEmpty { fail("name", "Nama gudang wajib diisi.") } }
            sizeMap(m, b)
            mapDetailJson(m, u)
        }
        route("DELETE", "$w/{id}") {
            val u = mapEditor()
            val m = map(id)
            maps.remove(m)
            racks.removeAll { it.mapId == m.id }
            mapListJson(u)
        }
        route("POST", "$w/{id}/racks") {
            val u = mapEditor()
            val m = map(id)
            val r = Rack(id("rack"), m.id, "").also { applyRack(it, json()) }
            racks += r
            created(mapDetailJson(m, u))
        }
        route("PUT", "$w/racks/{id}") {
            val u = mapEditor()
            val r = rack(id).also { applyRack(it, json()) }
            mapDetailJson(map(r.mapId), u)
        }
        route("PUT", "$w/racks/{id}/position") {
            val u = mapEditor()
            val r = rack(id).also { moveRack(it, json()) }
            mapDetailJson(map(r.mapId), u)
        }
        route("DELETE", "$w/racks/{id}") {
            val u = mapEditor()
            val r = rack(id)
            racks.remove(r)
            mapDetailJson(map(r.mapId), u)
        }
        route("POST", "$w/racks/{id}/products") {
            val u = mapEditor()
            val r = rack(id)
            val pid = json().dbl("product_id")?.toLong() ?: fail("product_id", "Pilih produk.")
            products.find { it.id == pid } ?: fail("product_id", "Produk tidak ditemukan.")
            if (pid !in r.productIds) r.productIds += pid
            mapDetailJson(map(r.mapId), u)
        }
        route("DELETE", "$w/racks/{id}/products/(\\d+)") {
            val u = mapEditor()
            val r = rack(id)
            r.productIds.remove(groups[1].toLong())
            mapDetailJson(map(r.mapId), u)
        }

        route("GET", "/storage/.+") {
            val f = files[ex.requestURI.path.removePrefix("/")] ?: fail(null, "File tidak ada.", 404)
            Reply(200, f.bytes, f.contentType)
        }
        route("GET", "/updates/android/katalog-cepat\\.json") {
            val f = feed ?: fail(null, "Belum ada update.", 404)
            mapOf("versionCode" to f.versionCode, "versionName" to f.versionName, "notes" to f.notes,
                "apkUrl" to "$siteUrl/updates/android/katalog-cepat-${f.versionName}.apk")
        }
        route("GET", "/updates/android/katalog-cepat-(.+)\\.apk") {
            val apk = feed?.takeIf { it.versionName == groups[0] }?.apk ?: fail(null, "APK tidak ada.", 404)
            Reply(200, apk, "application/vnd.android.package-archive")
        }
    }

    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.dbl(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asDouble

    private fun sizeMap(m: WarehouseMap, b: JsonObject) {
        m.widthM = b.dbl("width_m") ?: m.widthM; m.depthM = b.dbl("depth_m") ?: m.depthM; m.heightM = b.dbl("height_m") ?: m.heightM
    }

    private fun applyRack(r: Rack, b: JsonObject) {
        val code = b.str("code")?.trim().orEmpty().ifEmpty { fail("code", "Kode rak wajib diisi.") }
        if (racks.any { it.mapId == r.mapId && it.id != r.id && it.code.equals(code, true) }) fail("code", "Kode rak $code sudah dipakai.")
        r.code = code; r.name = b.str("name"); r.notes = b.str("notes"); r.color = b.str("color") ?: r.color
        r.levels = b.dbl("levels")?.toInt() ?: r.levels; r.rotationDeg = b.dbl("rotation_deg")?.toInt() ?: r.rotationDeg
        r.heightM = b.dbl("height_m") ?: r.heightM
        moveRack(r, b)
    }

    private fun moveRack(r: Rack, b: JsonObject) {
        r.xM = b.dbl("x_m") ?: r.xM; r.yM = b.dbl("y_m") ?: r.yM
        r.widthM = b.dbl("width_m") ?: r.widthM; r.depthM = b.dbl("depth_m") ?: r.depthM
    }
}

/** Runs the stand-in alone on 127.0.0.1:<args[0] or 8080> and blocks. */
fun main(args: Array<String>) {
    StubBackend.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println("Stand-in backend: ${StubBackend.baseUrl} (feed ${StubBackend.feedUrl})")
    Thread.currentThread().join()
}
