/*
 * Builds button content that shows a small progress spinner instead of the send label while
 * isSubmitting is true.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal fun submitButtonContent(isSubmitting: MutableState<Boolean>): @Composable RowScope.() -> Unit {
    return {
        // The state is read inside the lambda, so the content recomposes when submission starts or
        // ends.
        if (isSubmitting.value) {
            // A 20.dp size and 2.dp stroke keep the spinner small enough for the row, and it is
            // drawn in onPrimary.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(stringResource(R.string.send))
        }
    }
}
