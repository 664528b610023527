/*
 * Dialog button that closes the caller's exists dialog and then asks the view model to switch to
 * login.
 */
package com.lanlaren.metroapp

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ExistsDialogButton(
    viewModel: AuthViewModel,
    showExistsDialog: MutableState<Boolean>,
) {
    // The dialog flag is cleared in the same click that calls switchToLogin, so the dialog does
    // not stay open over the login form.
    Button(
        onClick = {
            showExistsDialog.value = false
            viewModel.switchToLogin()
        },
    ) {
        Text(text = "Login")
    }
}
