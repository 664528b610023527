/*
 * Provides a dialog that edits the user's name and saveUserName, which writes it to Firestore. The
 * dialog keeps the edited text, the error and a saving flag as local state; OK calls saveUserName,
 * and its callbacks clear the saving flag, then either pass on the saved name or show the error
 * under the field.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * The "change name" dialog for settings: saves users/{uid}.name (at least 2 characters, as on the
 * nickname screen), then [onSaved] gets the new name; [onDismiss] closes it.
 */
@Composable
fun ChangeNameDialog(currentName: String, onSaved: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so a new currentName passed while the dialog is open does not replace
    // the text being edited.
    var name by remember { mutableStateOf(currentName) }
    // When null, the field is not in error and the supporting text is left out.
    var error by remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.change_name_title)) },
        text = {
            Column {
                Text(stringResource(R.string.change_name_body))
                // Any edit clears the error, so the message disappears as soon as the user starts
                // correcting the name.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; error = null },
                    label = { Text(stringResource(R.string.nickname_nameField)) },
                    singleLine = true,
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                )
            }
        },
        confirmButton = {
            TextButton(enabled = !isSaving, onClick = {
                isSaving = true
                saveUserName(name, onSuccess = { isSaving = false; onSaved(it) }, onError = { isSaving = false; error = it })
            }) { Text(stringResource(R.string.action_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Saves the signed-in user's name (trimmed, at least 2 characters) into users/{uid}. */
fun saveUserName(name: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
    // Trimming comes before the length check, so " a " becomes "a" (1 character) and is rejected.
    val trimmed = name.trim()
    if (trimmed.length < 2) {
        onError("Слишком короткое имя")
        return
    }
    // With no signed-in user, the error callback runs and nothing is written.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return onError("Пользователь не найден")
    // SetOptions.merge() changes only the name field and keeps the other fields of the user
    // document.
    FirebaseFirestore.getInstance().collection("users").document(uid)
        .set(mapOf("name" to trimmed), SetOptions.merge())
        .addOnSuccessListener { onSuccess(trimmed) }
        .addOnFailureListener { onError(it.localizedMessage ?: "Ошибка сохранения") }
}
