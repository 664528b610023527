package com.lanlaren.metroapp

/** The feedback API's topic list for the form; null when the server does not answer with one. */
object FeedbackRemoteTopics {
    suspend fun load(): List<String>? = loadRemoteTopics()
}
