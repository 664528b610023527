/*
 * Shows an alert dialog with a short explanation and two numbered steps; both the button and a
 * dismiss request call onDismiss.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** How to activate a paid top-up on the card: shown from the FAQ and after coming back from a payment. */
@Composable
fun ActivationGuideDialog(onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back closes it the same way the "understood" button
    // does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text(stringResource(R.string.understood)) } },
        title = { Text(stringResource(R.string.how_to_activate_topup)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.after_payment_activation))
                // The step numbers are added here, so the step strings themselves contain no
                // numbering.
                Text("1. " + stringResource(R.string.metro_step1))
                Text("2. " + stringResource(R.string.metro_step2))
            }
        }
    )
}
