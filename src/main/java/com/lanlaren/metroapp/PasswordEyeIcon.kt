/*
 * Draws the eye icon for the password field from a visibility flag that the caller owns.
 */
package com.lanlaren.metroapp

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource

@Composable
private fun PasswordEyeIcon(
    passwordVisible: MutableState<Boolean>,
) {
    // true shows ic_eye_closed and false shows ic_eye_open; reading value makes the icon recompose
    // whenever the flag changes.
    Icon(
        painter = if (passwordVisible.value) painterResource(id = R.drawable.ic_eye_closed) else painterResource(id = R.drawable.ic_eye_open),
        contentDescription = null,
    )
}
