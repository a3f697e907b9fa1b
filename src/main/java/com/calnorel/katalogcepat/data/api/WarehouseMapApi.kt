/*
 * Retrofit declarations for the warehouse-map endpoints, each a suspend call that returns a parsed
 * response: map create, read, update and delete, rack changes, and linking products to racks.
 * Paths are relative, so they resolve against the base URL of whichever Retrofit instance builds
 * this interface.
 */
package com.calnorel.katalogcepat.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface WarehouseMapApi {
    @GET("warehouse-map")
    suspend fun list(): WarehouseMapListResponse

    @GET("warehouse-map/{id}")
    suspend fun show(@Path("id") id: Long): WarehouseMapResponse

    @POST("warehouse-map")
    suspend fun createMap(@Body body: WarehouseMapCreateRequest): WarehouseMapResponse

    @PUT("warehouse-map/{id}")
    suspend fun updateMap(@Path("id") id: Long, @Body body: WarehouseMapUpdateRequest): WarehouseMapResponse

    /**
     * Deleting a map answers with the list payload rather than a single-map response.
     */
    @DELETE("warehouse-map/{id}")
    suspend fun deleteMap(@Path("id") id: Long): WarehouseMapListResponse

    /**
     * Only rack creation is addressed by map id; every later rack route takes the rack's own id,
     * and each rack call answers with a whole WarehouseMapResponse.
     */
    @POST("warehouse-map/{id}/racks")
    suspend fun createRack(@Path("id") mapId: Long, @Body body: WarehouseRackPayload): WarehouseMapResponse

    @PUT("warehouse-map/racks/{id}")
    suspend fun updateRack(@Path("id") id: Long, @Body body: WarehouseRackPayload): WarehouseMapResponse

    @PUT("warehouse-map/racks/{id}/position")
    suspend fun moveRack(@Path("id") id: Long, @Body body: WarehouseRackGeometryRequest): WarehouseMapResponse

    @DELETE("warehouse-map/racks/{id}")
    suspend fun deleteRack(@Path("id") id: Long): WarehouseMapResponse

    @POST("warehouse-map/racks/{id}/products")
    suspend fun attachProduct(@Path("id") id: Long, @Body body: WarehouseRackProductRequest): WarehouseMapResponse

    @DELETE("warehouse-map/racks/{id}/products/{productId}")
    suspend fun detachProduct(@Path("id") id: Long, @Path("productId") productId: Long): WarehouseMapResponse
}
