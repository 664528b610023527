package com.lanlaren.metroapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Offers the newer version that [AppVersionViewModel] found. Update opens [AppVersionInfo.updateUrl]
 * and closes the dialog; both buttons and a tap outside report [onDismiss].
 */
@Composable
fun UpdateAppDialog(appVerInfo: AppVersionInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(painter = painterResource(id = R.drawable.ic_update), contentDescription = null) },
        title = { Text(stringResource(R.string.update_app_title)) },
        text = { Text(stringResource(R.string.update_app_message)) },
        confirmButton = {
            Button(onClick = {
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(appVerInfo.updateUrl))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: ActivityNotFoundException) {
                    // No app on the device opens the link; the dialog still closes.
                }
                onDismiss()
            }) { Text(stringResource(R.string.update_app_button)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        }
    )
}
