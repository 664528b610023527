/*
 * Runs a two-step password change inside an alert dialog. ChangePasswordDialog creates six
 * remembered states and shares them with one ChangePasswordDialogContent, which serves as the
 * confirm button. While the current password is unverified, a click re-authenticates with it;
 * afterwards a click validates and applies the new password. Firebase callbacks write back into
 * the shared states, and the dialog recomposes to swap its fields, button label and error text.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

/**
 * Holds the dialog's MutableState objects themselves, so writes made here and in Firebase
 * listeners reach the dialog's fields.
 */
internal class ChangePasswordDialogContent(
    private val onDismiss: () -> Unit,
    private val isCurrentPasswordVerified: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A click does the work of the current step, and the button is enabled only once that
        // step's fields are filled: the current password first, then both new-password fields.
        Button(
            onClick = {
                if (!isCurrentPasswordVerified.value) {
                    // Проверяем текущий пароль
                    val user = FirebaseAuth.getInstance().currentUser
                    val email = user?.email
                    // A user without an email makes the click do nothing and show no error; the
                    // empty-password case is already blocked by the enabled rule.
                    if (email != null && currentPassword.value.isNotEmpty()) {
                        val credential = EmailAuthProvider.getCredential(email, currentPassword.value)
                        user!!.reauthenticate(credential)
                            .addOnSuccessListener {
                                // Flipping this flag moves the dialog to its second step, where
                                // the new-password fields appear and the button label changes.
                                isCurrentPasswordVerified.value = true
                                isError.value = false
                            }
                            .addOnFailureListener {
                                isError.value = true
                                errorMessage.value = "Неверный пароль"
                            }
                    }
                } else {
                    // Проверяем новый пароль
                    if (newPassword.value.length < 6) {
                        isError.value = true
                        errorMessage.value = "Пароль должен содержать минимум 6 символов"
                    } else if (newPassword.value != confirmPassword.value) {
                        isError.value = true
                        errorMessage.value = "Пароли не совпадают"
                    } else {
                        // Меняем пароль
                        val user = FirebaseAuth.getInstance().currentUser
                        // With no signed-in user the chain is skipped and nothing changes; on
                        // failure the dialog stays open and shows the error.
                        user?.updatePassword(newPassword.value)
                            ?.addOnSuccessListener {
                                onDismiss()
                            }
                            ?.addOnFailureListener {
                                isError.value = true
                                errorMessage.value = "Ошибка изменения пароля"
                            }
                    }
                }
            },
            enabled = if (!isCurrentPasswordVerified.value) {
                currentPassword.value.isNotEmpty()
            } else {
                newPassword.value.isNotEmpty() && confirmPassword.value.isNotEmpty()
            }
        ) {
            Text(
                if (!isCurrentPasswordVerified.value) stringResource(R.string.continue_passcode) 
                else stringResource(R.string.change_passcode)
            )
        }
    }
}

/**
 * The "change password" dialog for settings: first the current password (re-authentication), then
 * the new one twice (at least 6 characters, both the same). It closes itself through [onDismiss]
 * once the password is changed.
 */
@Composable
fun ChangePasswordDialog(onDismiss: () -> Unit) {
    val isCurrentPasswordVerified = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // Built once and remembered, so across recompositions it keeps the same state objects and the
    // onDismiss from the first composition.
    val confirmButton = remember {
        ChangePasswordDialogContent(
            onDismiss, isCurrentPasswordVerified, currentPassword, isError, errorMessage, newPassword, confirmPassword
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.change_password)) },
        text = {
            Column {
                // The current password stays in its state after verification; only the shown
                // fields change.
                if (!isCurrentPasswordVerified.value) {
                    PasswordField(currentPassword, R.string.current_password, isError)
                } else {
                    PasswordField(newPassword, R.string.new_password, isError)
                    PasswordField(confirmPassword, R.string.repeat_password, isError)
                }
                if (isError.value) {
                    Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = { confirmButton() },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/**
 * Used by both steps; any edit clears the single error flag, which hides the message until the
 * next failed click. The label is a string resource id.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: Int, isError: MutableState<Boolean>) = OutlinedTextField(
    value = state.value,
    onValueChange = { state.value = it; isError.value = false },
    label = { Text(stringResource(label)) },
    singleLine = true,
    visualTransformation = PasswordVisualTransformation(),
    isError = isError.value,
)
