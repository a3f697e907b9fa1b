/*
 * Wraps CatalogApi calls for product search, detail, metadata, categories, product creation and
 * update, sleeve additions, stock adjustment and deletion. Retrofit HTTP failures become
 * IllegalStateException or IllegalArgumentException carrying user-facing text. Write methods build
 * a map of trimmed text/plain parts, with size lists serialized as JSON arrays, and attach
 * optional photos that partFromUri copies from content URIs through the cache directory. Most
 * write errors get their text from httpErrorMessage, which first tries extractValidationMessage on
 * the error body and otherwise picks a message by status code. Only meta swallows failures;
 * elsewhere non-HTTP exceptions propagate unchanged.
 */
package com.calnorel.katalogcepat.data

import android.content.Context
import android.net.Uri
import com.calnorel.katalogcepat.data.api.AdjustStockRequest
import com.calnorel.katalogcepat.data.api.AdjustStockSizeRow
import com.calnorel.katalogcepat.data.api.CatalogApi
import com.calnorel.katalogcepat.data.api.CatalogCategory
import com.calnorel.katalogcepat.data.api.CatalogMetaResponse
import com.calnorel.katalogcepat.data.api.CatalogProduct
import com.calnorel.katalogcepat.data.api.CreateCategoryRequest
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

/**
 * appContext is used only by partFromUri, for its content resolver and cache directory.
 */
class CatalogRepository(
    private val catalogApi: CatalogApi,
    private val appContext: Context,
) {
    /**
     * A blank query is sent as null, so the API gets no filter, and null data becomes an empty
     * list. Only HttpException is mapped: 401 and 403 get a re-login message, and any other code
     * is embedded in the message.
     */
    suspend fun search(query: String): List<CatalogProduct> {
        return try {
            catalogApi.products(query.takeIf { it.isNotBlank() })
                .data
                .orEmpty()
        } catch (e: HttpException) {
            when (e.code()) {
                401, 403 -> throw IllegalStateException("Sesi berakhir atau bukan Admin. Login ulang.")
                else -> throw IllegalStateException("Gagal memuat produk (${e.code()}).")
            }
        }
    }

    /**
     * Null data on success and an HTTP 404 both raise the same IllegalArgumentException, so
     * callers can handle not-found one way; every other HTTP code raises IllegalStateException.
     */
    suspend fun get(id: Long): CatalogProduct {
        return try {
            catalogApi.product(id).data
                ?: throw IllegalArgumentException("Produk tidak ditemukan.")
        } catch (e: HttpException) {
            when (e.code()) {
                404 -> throw IllegalArgumentException("Produk tidak ditemukan.")
                else -> throw IllegalStateException("Gagal memuat detail (${e.code()}).")
            }
        }
    }

    /**
     * Because Exception is caught, network, parsing and HTTP failures all look like success to
     * callers.
     */
    suspend fun meta(): CatalogMetaResponse {
        return try {
            catalogApi.meta()
        } catch (e: Exception) {
            // Offline fallback: default size list and value, remaining fields left at their defaults.
            CatalogMetaResponse(
                listOf("S", "M", "L", "XL", "XXL", "3XL", "4XL", "5XL"),
                10_000.0,
            )
        }
    }

    /**
     * The name is trimmed before sending; empty data and HTTP errors both surface as
     * IllegalArgumentException.
     */
    suspend fun createCategory(name: String): CatalogCategory {
        return try {
            catalogApi.createCategory(CreateCategoryRequest(name.trim())).data
                ?: throw IllegalArgumentException("Respons kategori kosong.")
        } catch (e: HttpException) {
            throw IllegalArgumentException(httpErrorMessage(e))
        }
    }

    /**
     * Flags go out as "1" or "0". With no sleeve flag set, only the plain sku, cogs, price_offline
     * and sizes fields are sent. Otherwise only the groups for set flags are sent: with hasPendek
     * and hasPanjang true, the request carries the _pendek and _panjang fields and no plain sku.
     * Null data returns an empty list.
     */
    suspend fun create(input: CreateProductInput): List<CatalogProduct> {
        // Wraps a string as a text/plain part body; update and addSleeve define the same helper
        // locally.
        fun rb(value: String) = value.toRequestBody("text/plain".toMediaTypeOrNull())
        // LinkedHashMap keeps the parts in insertion order.
        val fields = LinkedHashMap<String, RequestBody>()
        fields["name"] = rb(input.name.trim())
        input.categoryId?.let { fields["category_id"] = rb(it.toString()) }
        fields["has_pendek"] = rb(if (input.hasPendek) "1" else "0")
        fields["has_panjang"] = rb(if (input.hasPanjang) "1" else "0")
        fields["has_tiga_perempat"] = rb(if (input.hasTigaPerempat) "1" else "0")
        fields["warehouse_location"] = rb(input.warehouseLocation.trim())

        if (!input.hasPendek && !input.hasPanjang && !input.hasTigaPerempat) {
            fields["sku"] = rb(input.sku.trim())
            fields["cogs"] = rb(input.cogs.trim())
            fields["price_offline"] = rb(input.priceOffline.trim())
            fields["sizes"] = rb(JSONArray(input.sizes).toString())
        } else {
            if (input.hasPendek) {
                fields["sku_pendek"] = rb(input.skuPendek.trim())
                fields["cogs_pendek"] = rb(input.cogsPendek.trim())
                fields["price_pendek"] = rb(input.pricePendek.trim())
                fields["sizes_pendek"] = rb(JSONArray(input.sizesPendek).toString())
            }
            if (input.hasPanjang) {
                fields["sku_panjang"] = rb(input.skuPanjang.trim())
                fields["cogs_panjang"] = rb(input.cogsPanjang.trim())
                fields["price_panjang"] = rb(input.pricePanjang.trim())
                fields["sizes_panjang"] = rb(JSONArray(input.sizesPanjang).toString())
            }
            if (input.hasTigaPerempat) {
                fields["sku_tiga_perempat"] = rb(input.skuTigaPerempat.trim())
                fields["cogs_tiga_perempat"] = rb(input.cogsTigaPerempat.trim())
                fields["price_tiga_perempat"] = rb(input.priceTigaPerempat.trim())
                fields["sizes_tiga_perempat"] = rb(JSONArray(input.sizesTigaPerempat).toString())
            }
        }

        // All 16 photo slots are passed every time; partFromUri returns null for a null URI or an
        // unreadable one, so missing photos become null parts.
        return try {
            catalogApi.createProduct(
                fields,
                partFromUri("photo_depan", input.photoDepanUri),
                partFromUri("photo_samping_kanan", input.photoKananUri),
                partFromUri("photo_samping_kiri", input.photoKiriUri),
                partFromUri("photo_belakang", input.photoBelakangUri),
                partFromUri("photo_pendek_depan", input.photoPendekDepanUri),
                partFromUri("photo_pendek_samping_kanan", input.photoPendekKananUri),
                partFromUri("photo_pendek_samping_kiri", input.photoPendekKiriUri),
                partFromUri("photo_pendek_belakang", input.photoPendekBelakangUri),
                partFromUri("photo_panjang_depan", input.photoPanjangDepanUri),
                partFromUri("photo_panjang_samping_kanan", input.photoPanjangKananUri),
                partFromUri("photo_panjang_samping_kiri", input.photoPanjangKiriUri),
                partFromUri("photo_panjang_belakang", input.photoPanjangBelakangUri),
                partFromUri("photo_tiga_perempat_depan", input.photoTigaPerempatDepanUri),
                partFromUri("photo_tiga_perempat_samping_kanan", input.photoTigaPerempatKananUri),
                partFromUri("photo_tiga_perempat_samping_kiri", input.photoTigaPerempatKiriUri),
                partFromUri("photo_tiga_perempat_belakang", input.photoTigaPerempatBelakangUri),
            ).data ?: emptyList()
        } catch (e: HttpException) {
            throw IllegalArgumentException(httpErrorMessage(e))
        }
    }

    /**
     * Unlike create, update always sends the single sku, cogs and price_offline fields and has
     * only four photo slots; category_id is left out when null.
     */
    suspend fun update(id: Long, input: UpdateProductInput): CatalogProduct {
        fun rb(value: String) = value.toRequestBody("text/plain".toMediaTypeOrNull())
        val fields = LinkedHashMap<String, RequestBody>()
        fields["name"] = rb(input.name.trim())
        fields["sku"] = rb(input.sku.trim())
        fields["cogs"] = rb(input.cogs.trim())
        fields["price_offline"] = rb(input.priceOffline.trim())
        fields["warehouse_location"] = rb(input.warehouseLocation.trim())
        input.categoryId?.let { fields["category_id"] = rb(it.toString()) }

        return try {
            catalogApi.updateProduct(
                id,
                fields,
                partFromUri("photo_depan", input.photoDepanUri),
                partFromUri("photo_samping_kiri", input.photoSampingKiriUri),
                partFromUri("photo_samping_kanan", input.photoSampingKananUri),
                partFromUri("photo_belakang", input.photoBelakangUri),
            ).data ?: throw IllegalArgumentException("Respons update kosong.")
        } catch (e: HttpException) {
            throw IllegalArgumentException(httpErrorMessage(e))
        }
    }

    /**
     * Adds one variant keyed by style, with a single optional photo part; null data raises
     * IllegalArgumentException.
     */
    suspend fun addSleeve(id: Long, input: AddSleeveInput): CatalogProduct {
        fun rb(value: String) = value.toRequestBody("text/plain".toMediaTypeOrNull())
        val fields = LinkedHashMap<String, RequestBody>()
        fields["style"] = rb(input.style.trim())
        fields["sku"] = rb(input.sku.trim())
        fields["cogs"] = rb(input.cogs.trim())
        fields["price_offline"] = rb(input.priceOffline.trim())
        fields["sizes"] = rb(JSONArray(input.sizes).toString())
        fields["warehouse_location"] = rb(input.warehouseLocation.trim())
        return try {
            catalogApi.addSleeve(id, fields, partFromUri("photo", input.photoUri)).data
                ?: throw IllegalArgumentException("Respons tambah lengan kosong.")
        } catch (e: HttpException) {
            throw IllegalArgumentException(httpErrorMessage(e))
        }
    }

    /**
     * physicalQty and sizes are passed through as given, even when both are null.
     */
    suspend fun adjustStock(
        id: Long,
        physicalQty: Double? = null,
        reason: String,
        sizes: List<AdjustStockSizeRow>? = null,
    ): CatalogProduct {
        return try {
            // A blank or whitespace-only reason is replaced by a fixed default before sending.
            val resolvedReason = reason.trim().ifBlank { "Stock opname Owner" }
            val response = catalogApi.adjustStock(
                id,
                AdjustStockRequest(
                    physicalQty,
                    resolvedReason,
                    sizes,
                ),
            )
            // When data is null the server's message is preferred over the fixed fallback text.
            response.data ?: throw IllegalArgumentException(
                response.message ?: "Respons opname kosong.",
            )
        } catch (e: HttpException) {
            throw IllegalArgumentException(httpErrorMessage(e))
        }
    }

    /**
     * The response body is ignored; success means only that no HttpException was thrown.
     */
    suspend fun delete(id: Long) {
        try {
            catalogApi.deleteProduct(id)
        } catch (e: HttpException) {
            throw IllegalArgumentException(httpErrorMessage(e))
        }
    }

    private fun httpErrorMessage(e: HttpException): String {
        // Reading errorBody consumes it, so this is its single read. A missing body gives an empty
        // string, which extractValidationMessage treats as nothing parsed.
        val raw = e.response()?.errorBody()?.string().orEmpty()
        val parsed = extractValidationMessage(raw)
        if (parsed != null) return parsed
        // Reached only when the body yields no message. For example, a 422 with a non-JSON body
        // returns the fixed 422 text.
        return when (e.code()) {
            401, 403 -> "Sesi berakhir atau bukan Admin."
            422 -> "Data belum lengkap / SKU bentrok."
            404 -> "Produk tidak ditemukan."
            else -> "Gagal (${e.code()})."
        }
    }

    // Copies the picked content into the cache dir and wraps it as a multipart file part.
    private fun partFromUri(fieldName: String, uri: Uri?): MultipartBody.Part? {
        if (uri == null) return null
        val resolver = appContext.contentResolver
        // The MIME type falls back to image/jpeg when the resolver cannot tell. The extension is
        // picked by substring: image/png gives png, image/webp gives webp, and anything else gives
        // jpg.
        val mime = resolver.getType(uri) ?: "image/jpeg"
        val ext = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        // The field name plus a millisecond timestamp keeps temp names distinct across the photo
        // slots of one request.
        val temp = File(
            appContext.cacheDir,
            "upload_${fieldName}_${System.currentTimeMillis()}.$ext",
        )
        // If the stream cannot be opened, the method returns null, so the request goes on without
        // that photo.
        resolver.openInputStream(uri)?.use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        // The whole copied file is loaded into memory before sending, so the copy is then deleted.
        val body = temp.readBytes().also { temp.delete() }.toRequestBody(mime.toMediaTypeOrNull())
        // temp.name is only a string, so it stays usable as the upload filename after the file is
        // deleted.
        return MultipartBody.Part.createFormData(fieldName, temp.name, body)
    }

    /**
     * The order is: a specific top-level message first, then the first entry of the first
     * non-empty errors array, then the generic message.
     */
    private fun extractValidationMessage(json: String): String? {
        if (json.isBlank()) return null
        return try {
            val obj = JSONObject(json)
            val msg = obj.optString("message")
            // The generic validation text is skipped here, case-insensitively, so that a
            // field-level error can take its place.
            if (msg.isNotBlank() && !msg.equals("The given data was invalid.", ignoreCase = true)) {
                return msg
            }
            val errors = obj.optJSONObject("errors")
            if (errors != null) {
                // Keys follow JSONObject's iteration order, so with several failing fields the one
                // reported depends on that order, not on the form.
                val keys = errors.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val arr = errors.optJSONArray(key)
                    if (arr != null && arr.length() > 0) {
                        return arr.getString(0)
                    }
                }
                // An errors object with only empty arrays returns null even when a message was
                // present, so httpErrorMessage falls back to the status code.
                return null
            }
            // With no errors object, even the generic message is returned when it is non-blank.
            msg.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // Malformed JSON or a non-object body yields null instead of throwing.
            null
        }
    }
}
