/*
 * Asks the feedback API for topics and keeps only the non-blank ones; returns null on an
 * unsuccessful response.
 */
package com.lanlaren.metroapp

internal suspend fun fetchRemoteTopics(): List<String>? {
    val api = buildFeedbackApi()
    val response = api.getTopics("YOUR_FEEDBACK_API_TOKEN")
    return if (response.isSuccessful) {
        // A missing body or topics list also gives null, not an empty list.
        response.body()?.topics
            ?.filter { it.isNotBlank() }
    } else {
        null
    }
}
