/*
 * Turns a per-item key function into a per-index lookup over items.
 */
package com.lanlaren.metroapp

internal class NewsListKeyAt(
    private val key: (FirestoreNews) -> Any,
    private val items: List<FirestoreNews>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
