/*
 * Runs fetchRemoteTopics on Dispatchers.IO and returns its result, null included, unchanged.
 */
package com.lanlaren.metroapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadRemoteTopics(): List<String>? {
    return withContext(Dispatchers.IO) {
        fetchRemoteTopics()
    }
}
