/*
 * Declares the signage device endpoints as suspend Retrofit calls, each returning a Response so
 * callers read the HTTP status before the body. Register, demo-pair and pairing-status send no
 * token, while the manifest, heartbeat, unpair and display-config calls take the Authorization
 * header value as an argument on every call.
 */
package com.bribeno.signage.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface BindexApi {

    @POST("api/signage/devices/register")
    suspend fun registerDevice(@Body request: RegisterRequest): Response<RegisterResponse>

    @POST("api/signage/devices/demo-pair")
    suspend fun demoPair(@Body request: DemoPairRequest): Response<DemoPairResponse>

    /**
     * The pairing code travels as the code query parameter, not in a body.
     */
    @GET("api/signage/devices/pairing-status")
    suspend fun getPairingStatus(@Query("code") code: String): Response<PairingStatusResponse>

    @GET("api/signage/devices/manifest")
    suspend fun getManifest(
        @Header("Authorization") auth: String,
        @Query("screenId") screenId: String,
    ): Response<ManifestResponse>

    @POST("api/signage/devices/heartbeat")
    suspend fun sendHeartbeat(
        @Header("Authorization") auth: String,
        @Body request: HeartbeatRequest,
    ): Response<HeartbeatResponse>

    /**
     * The Unit body means success is judged by status code alone.
     */
    @POST("api/signage/devices/unpair")
    suspend fun unpairSelf(
        @Header("Authorization") auth: String,
    ): Response<Unit>

    @POST("api/signage/devices/display-config")
    suspend fun updateDisplayConfig(
        @Header("Authorization") auth: String,
        @Body request: DisplayConfigRequest,
    ): Response<Unit>
}
