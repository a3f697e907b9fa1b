/*
 * Retrofit interface for the catalog endpoints, all relative to the shared base URL: metadata,
 * paged product search, product detail, multipart create and update with photos, stock adjustment,
 * adding a sleeve, deletion and category creation. Multipart calls take text fields as a
 * name-to-body map and each photo as a separate part; Retrofit skips any part passed as null, so
 * callers send only the photos they have.
 */
package com.calnorel.katalogcepat.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface CatalogApi {

    @GET("simple-catalog/meta")
    suspend fun meta(): CatalogMetaResponse

    /**
     * With the defaults and a null q, Retrofit drops q and requests page=1 with per_page=40.
     */
    @GET("simple-catalog/products")
    suspend fun products(
        @Query("q") q: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 40,
    ): ProductListResponse

    /**
     * Fetches a single product by id as a detail response.
     */
    @GET("simple-catalog/products/{id}")
    suspend fun product(
        @Path("id") id: Long,
    ): ProductDetailResponse

    /** Multipart create; every photo part is optional. */
    @Multipart
    @POST("simple-catalog/products")
    suspend fun createProduct(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part photoDepan: MultipartBody.Part? = null,
        @Part photoSampingKanan: MultipartBody.Part? = null,
        @Part photoSampingKiri: MultipartBody.Part? = null,
        @Part photoBelakang: MultipartBody.Part? = null,
        // Secondary views, optional.
        @Part photoPendekDepan: MultipartBody.Part? = null,
        @Part photoPendekKanan: MultipartBody.Part? = null,
        @Part photoPendekKiri: MultipartBody.Part? = null,
        @Part photoPendekBelakang: MultipartBody.Part? = null,
        @Part photoPanjangDepan: MultipartBody.Part? = null,
        @Part photoPanjangKanan: MultipartBody.Part? = null,
        @Part photoPanjangKiri: MultipartBody.Part? = null,
        @Part photoPanjangBelakang: MultipartBody.Part? = null,
        @Part photoTigaPerempatDepan: MultipartBody.Part? = null,
        @Part photoTigaPerempatKanan: MultipartBody.Part? = null,
        @Part photoTigaPerempatKiri: MultipartBody.Part? = null,
        @Part photoTigaPerempatBelakang: MultipartBody.Part? = null,
    ): CreateProductResponse

    /**
     * JSON body; fill physicalQty or sizes in the request according to the mode.
     */
    @POST("simple-catalog/products/{id}/adjust-stock")
    suspend fun adjustStock(
        @Path("id") id: Long,
        @Body body: AdjustStockRequest,
    ): AdjustStockResponse

    /**
     * Posts text fields plus at most one photo; the response is the refreshed product detail.
     */
    @Multipart
    @POST("simple-catalog/products/{id}/add-sleeve")
    suspend fun addSleeve(
        @Path("id") id: Long,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        // Optional photo.
        @Part photo: MultipartBody.Part? = null,
    ): ProductDetailResponse

    /** Multipart update with the 4 core views; only the photos passed are sent. */
    @Multipart
    @POST("simple-catalog/products/{id}")
    suspend fun updateProduct(
        @Path("id") id: Long,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part photoDepan: MultipartBody.Part? = null,
        @Part photoSampingKiri: MultipartBody.Part? = null,
        @Part photoSampingKanan: MultipartBody.Part? = null,
        @Part photoBelakang: MultipartBody.Part? = null,
    ): ProductDetailResponse

    /**
     * Deletion returns only a message, not the product.
     */
    @DELETE("simple-catalog/products/{id}")
    suspend fun deleteProduct(@Path("id") id: Long): MessageResponse

    /**
     * Unlike the multipart calls, categories are created from a JSON body.
     */
    @POST("simple-catalog/categories")
    suspend fun createCategory(@Body body: CreateCategoryRequest): CategoryResponse
}
