/*
 * Turns a per-item content type function into a lookup by index into items.
 */
package com.lanlaren.metroapp

private class ItemContentTypeLambda(
    private val contentType: (PaymentHistory) -> Any?,
    private val items: List<PaymentHistory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
