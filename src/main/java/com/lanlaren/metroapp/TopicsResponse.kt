/*
 * Wraps a list of topic strings as one response object.
 */
package com.lanlaren.metroapp

data class TopicsResponse(val topics: List<String>)
