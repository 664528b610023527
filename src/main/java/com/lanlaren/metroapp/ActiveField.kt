/*
 * A three-state marker for which of the two fields is active.
 */
package com.lanlaren.metroapp

enum class ActiveField { FROM, TO, NONE }
