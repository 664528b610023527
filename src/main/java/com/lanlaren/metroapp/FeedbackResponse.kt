/*
 * Gson parses the submit result into this; the snake_case names match the JSON keys directly.
 */
package com.lanlaren.metroapp

data class FeedbackResponse(
    val status: String,
    val feedback_id: String?,
    val received_at: String?,
)
