package com.lanlaren.metroapp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Asks for a donation (the top bar's close button before its countdown ends, and the About
 * screen). [onDonate] starts the payment; [textId] defaults to the ads note while ads are on.
 * [onRemoveAds] is part of the call form; no caller gives it an action, so no button shows it.
 */
@Composable
fun SupportDeveloperDialog(
    adsEnabled: Boolean,
    textId: Int = if (adsEnabled) R.string.to_disable_ad else R.string.support_body,
    onDismiss: () -> Unit,
    onDonate: () -> Unit,
    onRemoveAds: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(painter = painterResource(id = R.drawable.ic_donate), contentDescription = null) },
        title = { Text(stringResource(R.string.support_title)) },
        text = { Text(stringResource(textId)) },
        confirmButton = {
            Button(onClick = onDonate) { Text(stringResource(R.string.support_umoney)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        }
    )
}
