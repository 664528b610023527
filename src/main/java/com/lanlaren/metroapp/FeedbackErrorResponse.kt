/*
 * Error body holding a status string and an optional string-to-string error map.
 */
package com.lanlaren.metroapp

data class FeedbackErrorResponse(
    val status: String,
    val errors: Map<String, String>?,
)
