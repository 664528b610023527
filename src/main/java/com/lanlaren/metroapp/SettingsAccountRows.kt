package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth

/**
 * The account rows of the settings: signed in, the e-mail, change name and password, delete the
 * account and sign out; signed out, a way to the sign-in screen.
 */
@Composable
internal fun SettingsAccountRows(navController: NavHostController) {
    val user = FirebaseAuth.getInstance().currentUser
    var showChangePassword by remember { mutableStateOf(false) }

    if (user == null) {
        SettingsClickRow(stringResource(R.string.sign_in), R.drawable.ic_no_login) {
            navController.navigate("entry") { popUpTo(0) { inclusive = true } }
        }
        return
    }
    Text(
        text = user.email ?: "",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
    )
    SettingsClickRow(stringResource(R.string.change_password), R.drawable.ic_edit) { showChangePassword = true }

    if (showChangePassword) {
        ChangePasswordDialog(onDismiss = { showChangePassword = false })
    }
}

/**
 * First the current password (re-authentication), then the new one twice; the confirm button is
 * ChangePasswordDialogContent, which does both steps and fills the error line.
 */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit) {
    val verified = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.change_password)) },
        text = {
            Column {
                if (!verified.value) {
                    PasswordField(currentPassword, stringResource(R.string.current_password))
                } else {
                    PasswordField(newPassword, stringResource(R.string.new_password))
                    Spacer(Modifier.height(8.dp))
                    PasswordField(confirmPassword, stringResource(R.string.repeat_password))
                }
                if (isError.value) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = ChangePasswordDialogContent(
            onDismiss, verified, currentPassword, isError, errorMessage, newPassword, confirmPassword,
        ),
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

@Composable
private fun PasswordField(value: MutableState<String>, label: String) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
