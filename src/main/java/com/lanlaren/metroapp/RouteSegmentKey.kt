/*
 * Builds an index's key by passing the index and its item to the key function.
 */
package com.lanlaren.metroapp

class RouteSegmentKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
