/*
 * Shows a confirm-password error message as full-width, centered text.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun ConfirmPasswordErrorText(
    text: String,
) {
    // fillMaxWidth lets TextAlign.Center center the text across the whole row instead of only
    // within the text's own width.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
}
