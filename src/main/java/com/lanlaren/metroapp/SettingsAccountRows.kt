package com.lanlaren.metroapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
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
    var showChangeName by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showSignOut by remember { mutableStateOf(false) }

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
    SettingsClickRow(stringResource(R.string.change_name), R.drawable.ic_edit) { showChangeName = true }
    SettingsClickRow(stringResource(R.string.change_password), R.drawable.ic_edit) { showChangePassword = true }
    SettingsClickRow(stringResource(R.string.delete_acc), R.drawable.ic_delete) { showDelete = true }
    SettingsClickRow(stringResource(R.string.exit_acc), R.drawable.ic_no_login) { showSignOut = true }

    if (showChangeName) {
        ChangeNameDialog(currentName = "", onSaved = { showChangeName = false }, onDismiss = { showChangeName = false })
    }
    if (showChangePassword) {
        ChangePasswordDialog(onDismiss = { showChangePassword = false })
    }
    if (showDelete) {
        DeleteAccountDialog(
            onDeleted = { showDelete = false; navController.navigate("entry") { popUpTo(0) { inclusive = true } } },
            onDismiss = { showDelete = false },
        )
    }
    if (showSignOut) {
        SignOutDialog(navController, onDismiss = { showSignOut = false })
    }
}
