/*
 * Ignores its argument and returns null for every item.
 */
package com.lanlaren.metroapp

private object NullItemKey : (Any) -> Nothing?{
    override fun invoke(item: Any): Nothing? = null
}
