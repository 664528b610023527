/*
 * Deletes the signed-in account from a confirmation dialog and asks for the password only when
 * Firebase demands a recent sign-in. The confirm button calls the local delete(), which raises
 * isDeleting and launches a DeleteAccountWithReauthAction in the composition's coroutine scope.
 * That action runs deleteUserAccountWithCheck and maps its three outcomes back to the dialog:
 * success toasts and calls onDeleted, an error resets isDeleting and toasts, and a re-auth demand
 * resets isDeleting and reveals the password field. With the field shown, confirm re-authenticates
 * first, then calls delete() again.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Implements a suspend function type taking a CoroutineScope, which matches the block parameter of
 * launch, so an instance can be passed straight to scope.launch.
 */
internal class DeleteAccountWithReauthAction(
    private val context: Context,
    private val onConfirm: () -> Unit,
    private val isDeleting: MutableState<Boolean>,
    private val onReauthNeeded: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        deleteUserAccountWithCheck(context, 
            {
                // Успешное удаление
                Toast.makeText(context, "Аккаунт успешно удален", Toast.LENGTH_SHORT).show()
                // isDeleting stays true on success, so the dialog's buttons remain disabled while
                // the caller reacts to onConfirm.
                onConfirm()
            }, 
            { errorMessage ->
                // Ошибка удаления
                isDeleting.value = false
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            }, 
            {
                // Требуется повторная аутентификация
                isDeleting.value = false
                onReauthNeeded()
            }
        )
    }
}

/**
 * Deletes the signed-in account: first its data (users/{uid} with its cards and their payment
 * history), then the Firebase account. When Firebase asks for a recent sign-in, [onReauthNeeded]
 * runs instead of [onError]; a second call after re-authenticating finishes the deletion.
 */
suspend fun deleteUserAccountWithCheck(
    context: Context,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onReauthNeeded: () -> Unit
) {
    val user = FirebaseAuth.getInstance().currentUser
    // Without a signed-in user nothing is deleted and the error callback fires at once.
    if (user == null) {
        onError("Пользователь не найден")
        return
    }
    try {
        val db = FirebaseFirestore.getInstance()
        val userDoc = db.collection("users").document(user.uid)
        // Every Firestore delete goes into one batch, so the documents are removed together when
        // it commits or not at all; two cards with three and one payments give 3 + 1 + 2 + 1 = 7
        // deletes.
        val batch = db.batch()
        for (card in userDoc.collection("cards").get().await()) {
            for (payment in card.reference.collection("payment_history").get().await()) {
                batch.delete(payment.reference)
            }
            batch.delete(card.reference)
        }
        batch.delete(userDoc)
        batch.commit().await()

        // The data is already gone before the auth account is deleted, so if this throws the
        // recent-login error, a retry reads no cards and its batch deletes only the user document.
        user.delete().await()
        onSuccess()
    } catch (e: FirebaseAuthRecentLoginRequiredException) {
        onReauthNeeded()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e.localizedMessage ?: "Не удалось удалить аккаунт")
    }
}

/**
 * The "delete account" dialog for settings: a confirmation with a check box; when Firebase wants a
 * recent sign-in, it asks for the password, re-authenticates and deletes. [onDeleted] follows the
 * deletion (the caller leaves for the entry screen); [onDismiss] closes the dialog.
 */
@Composable
fun DeleteAccountDialog(onDeleted: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegate because the action writes it from its
    // callbacks.
    val isDeleting = remember { mutableStateOf(false) }
    var confirmed by remember { mutableStateOf(false) }
    var needsPassword by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf<String?>(null) }

    fun delete() {
        isDeleting.value = true
        // The trailing lambda is onReauthNeeded; it only flips needsPassword, which shows the
        // password field and makes it required for confirming.
        scope.launch(block = DeleteAccountWithReauthAction(context, onDeleted, isDeleting) { needsPassword = true })
    }

    // Outside taps and back presses are ignored while deletion or re-authentication is running.
    AlertDialog(
        onDismissRequest = { if (!isDeleting.value) onDismiss() },
        title = { Text(stringResource(R.string.acc_delete_title)) },
        text = {
            Column {
                Text(stringResource(R.string.acc_delete_body))
                // The whole row is toggleable and the checkbox has no handler of its own, so a tap
                // anywhere on the row flips confirmed.
                Row(
                    modifier = Modifier.toggleable(value = confirmed, onValueChange = { confirmed = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = confirmed, onCheckedChange = null)
                    Text(stringResource(R.string.acc_delete_check))
                }
                if (needsPassword) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; passwordError = null },
                        label = { Text(stringResource(R.string.current_password)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        isError = passwordError != null,
                        supportingText = passwordError?.let { { Text(it) } },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = confirmed && !isDeleting.value && (!needsPassword || password.isNotEmpty()),
                onClick = {
                    val user = FirebaseAuth.getInstance().currentUser
                    val email = user?.email
                    if (needsPassword && user != null && email != null) {
                        // Raised during re-authentication so both buttons are disabled; on success
                        // delete() raises it again and launches, and on failure it drops and the
                        // error shows under the field until the next edit.
                        isDeleting.value = true
                        user.reauthenticate(EmailAuthProvider.getCredential(email, password))
                            .addOnSuccessListener { needsPassword = false; delete() }
                            .addOnFailureListener { isDeleting.value = false; passwordError = "Неверный пароль" }
                    } else {
                        // Also reached when a password is needed but there is no signed-in user or
                        // email; the deletion call then reports its own outcome.
                        delete()
                    }
                },
            ) { Text(stringResource(R.string.acc_delete_accept)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isDeleting.value) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
