/*
 * A key function that returns null for every input.
 */
package com.lanlaren.metroapp

internal object NewsListDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
