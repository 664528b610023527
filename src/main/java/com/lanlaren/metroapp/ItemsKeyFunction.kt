package com.lanlaren.metroapp

// Maps an item index to the key of the item at that position.
internal class ItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override operator fun invoke(index: Int): Any? = key(items[index])
}
