package com.lanlaren.metroapp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth

/**
 * Signs out, then opens the entry screen with nothing behind it.
 */
fun signOut(navController: NavController) {
    FirebaseAuth.getInstance().signOut()
    navController.navigate("entry") {
        popUpTo(0) { inclusive = true }
    }
}

/** The "sign out" confirmation for settings; confirming calls [signOut]. */
@Composable
fun SignOutDialog(navController: NavController, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.acc_exit_title)) },
        text = { Text(stringResource(R.string.acc_exit_body)) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); signOut(navController) }) {
                Text(stringResource(R.string.acc_exit_accept))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
