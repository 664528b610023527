/*
 * Asks the given FocusRequester for focus from within a coroutine.
 */
package com.lanlaren.metroapp

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestEditCardFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
