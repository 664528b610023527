package com.lanlaren.metroapp

/**
 * Состояния ввода PIN-кода.
 */
enum class PinState { ENTERING, CORRECT, ERROR }
