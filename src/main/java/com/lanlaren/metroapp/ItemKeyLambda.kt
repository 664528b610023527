/*
 * Turns a per-item key function into one that takes an index.
 */
package com.lanlaren.metroapp

private class ItemKeyLambda(
    private val key: (PaymentHistory) -> Any,
    private val items: List<PaymentHistory>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
