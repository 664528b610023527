/*
 * Maps an index to a null content type after a bounds-checked read of items.
 */
package com.lanlaren.metroapp

class RouteSegmentContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
