package com.lanlaren.metroapp

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit interface for the feedback backend.
 *
 * The API key is supplied per-call via the X-API-Key header.
 */
interface FeedbackApi {

    /** GET /api/v1/feedback/topics — list available topics. */
    @GET("api/v1/feedback/topics")
    suspend fun getTopics(
        @Header("X-API-Key") apiKey: String,
    ): Response<TopicsResponse>

    /**
     * POST /api/v1/feedback — multipart submit.
     *
     * Returns Response<FeedbackResponse> so callers can branch on the
     * HTTP status without relying on HttpException.
     */
    @Multipart
    @POST("api/v1/feedback")
    suspend fun submitFeedback(
        @Header("X-API-Key") apiKey: String,
        @Part("topic") topic: RequestBody,
        @Part("description") description: RequestBody,
        @Part("contact") contact: RequestBody?,
        @Part("app_version") appVersion: RequestBody,
        @Part("device_model") deviceModel: RequestBody,
        @Part("os_version") osVersion: RequestBody,
        @Part("user_uuid") userUuid: RequestBody?,
        @Part("username") username: RequestBody?,
        @Part("user_email") userEmail: RequestBody?,
        @Part screenshots: List<MultipartBody.Part>,
        @Part log: MultipartBody.Part?,
    ): Response<FeedbackResponse>
}
