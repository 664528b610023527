/*
 * Button that flips the caller-owned confirm-password visibility flag and shows the matching eye
 * icon.
 */
package com.lanlaren.metroapp

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ConfirmPasswordToggle(
    confirmPasswordVisible: MutableState<Boolean>,
) {
    // Writing the MutableState recomposes every reader of the flag, including the icon inside this
    // button.
    IconButton(onClick = { confirmPasswordVisible.value = !confirmPasswordVisible.value }) {
        ConfirmPasswordEyeIcon(confirmPasswordVisible)
    }
}
