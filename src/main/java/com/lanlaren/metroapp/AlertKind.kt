package com.lanlaren.metroapp

/**
 * Какой тип плашки показать.
 */
internal enum class AlertKind { INFO, WARNING, LOW_PRIORITY }
