/*
 * Turns a per-item content type function into a per-index lookup over items.
 */
package com.lanlaren.metroapp

internal class NewsListContentTypeAt(
    private val contentType: (FirestoreNews) -> Any?,
    private val items: List<FirestoreNews>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
