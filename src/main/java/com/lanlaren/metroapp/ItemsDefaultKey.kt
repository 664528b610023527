package com.lanlaren.metroapp

// Supplies no value for any item.
internal object ItemsDefaultKey : Function1<Any?, Nothing?> {
  /**
   * Always null, whatever the item, including a null item.
   */
  override operator fun invoke(item: Any?): Nothing? = null
}
