/*
 * Wraps WarehouseMapApi: each suspend method builds the request object the API expects and returns
 * the server response unchanged, mostly the full updated map after a rack change. Callers pass map
 * ids for map operations and rack ids for rack operations. errorMessage turns any thrown failure
 * from these calls into text a user can read.
 */
package com.calnorel.katalogcepat.data

import com.calnorel.katalogcepat.data.api.WarehouseMapApi
import com.calnorel.katalogcepat.data.api.WarehouseMapCreateRequest
import com.calnorel.katalogcepat.data.api.WarehouseMapListResponse
import com.calnorel.katalogcepat.data.api.WarehouseMapResponse
import com.calnorel.katalogcepat.data.api.WarehouseMapUpdateRequest
import com.calnorel.katalogcepat.data.api.WarehouseRackGeometryRequest
import com.calnorel.katalogcepat.data.api.WarehouseRackPayload
import com.calnorel.katalogcepat.data.api.WarehouseRackProductRequest

import retrofit2.HttpException

class WarehouseMapRepository(private val api: WarehouseMapApi) {
    suspend fun list(): WarehouseMapListResponse = api.list()

    suspend fun load(mapId: Long): WarehouseMapResponse = api.show(mapId)

    suspend fun createMap(name: String, widthM: Double, depthM: Double): WarehouseMapResponse =
        api.createMap(WarehouseMapCreateRequest(name = name, widthM = widthM, depthM = depthM))

    /**
     * Width and depth may be null while name is always sent.
     */
    suspend fun updateMap(mapId: Long, name: String, widthM: Double?, depthM: Double?): WarehouseMapResponse =
        api.updateMap(mapId, WarehouseMapUpdateRequest(name = name, widthM = widthM, depthM = depthM))

    suspend fun deleteMap(mapId: Long): WarehouseMapListResponse = api.deleteMap(mapId)

    /**
     * An id of null, 0 or below means a new rack, which is created under mapId; a positive id such
     * as 7 updates that rack, and mapId is then ignored.
     */
    suspend fun saveRack(mapId: Long, id: Long?, payload: WarehouseRackPayload): WarehouseMapResponse =
        if (id != null && id > 0) api.updateRack(id, payload) else api.createRack(mapId, payload)

    /**
     * Sends position and size together, so a move must still supply the current width and depth.
     */
    suspend fun updateGeometry(id: Long, xM: Double, yM: Double, widthM: Double, depthM: Double): WarehouseMapResponse =
        api.moveRack(
            id,
            WarehouseRackGeometryRequest(xM = xM, yM = yM, widthM = widthM, depthM = depthM),
        )

    suspend fun attachProduct(id: Long, productId: Long): WarehouseMapResponse =
        api.attachProduct(id, WarehouseRackProductRequest(productId))

    suspend fun detachProduct(id: Long, productId: Long): WarehouseMapResponse =
        api.detachProduct(id, productId)

    suspend fun deleteRack(id: Long): WarehouseMapResponse = api.deleteRack(id)

    /**
     * Order of preference: a non-blank "message" field from the error body, then a fixed text for
     * 403 or 404, then the exception's own message, then a default.
     */
    fun errorMessage(error: Throwable): String {
        if (error is HttpException) {
            // The regex captures the text between the quotes after "message", e.g. {"message":"Rak
            // penuh"} yields Rak penuh; a missing or blank match falls through.
            error.response()?.errorBody()?.string()?.let { raw ->
                Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1)?.let { msg ->
                    if (msg.isNotBlank()) return msg
                }
            }
            // Other HTTP codes, such as 500, fall through to the exception message below.
            when (error.code()) {
                403 -> return "Hanya admin yang bisa mengatur mapping gudang."
                404 -> return "Gudang tidak ditemukan."
            }
        }
        // Also reached by non-HTTP failures such as network exceptions.
        return error.message ?: "Gagal memuat mapping gudang."
    }
}
