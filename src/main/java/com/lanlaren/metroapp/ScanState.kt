/*
 * Five singleton states of a card tap, compared by identity or in when branches.
 */
package com.lanlaren.metroapp

/** Состояния нажатия карты */
sealed class ScanState {
    object Waiting : ScanState()

    object Success : ScanState()

    object Error : ScanState()

    object NotRecognized : ScanState()

    object WrongCard : ScanState()
}
