/*
 * Builds the Retrofit client behind FeedbackApi. The base URL comes from the metroapp.url.feedback
 * system property when it is set, otherwise from a fixed default, and response bodies are parsed
 * with Gson.
 */
package com.lanlaren.metroapp

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** Base URL of the feedback backend. */
val FEEDBACK_BASE_URL: String get() = System.getProperty("metroapp.url.feedback") ?: "https://feedback.transit-app.example/"

/**
 * Each call creates a new OkHttpClient and Retrofit instance. Connects and writes time out after
 * 15 seconds, reads after 30.
 */
fun buildFeedbackApi(): FeedbackApi = Retrofit.Builder()
            .baseUrl(FEEDBACK_BASE_URL)
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build(),
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FeedbackApi::class.java)
