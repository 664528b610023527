package com.lanlaren.metroapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * createdStr is passed unchanged as the format argument of R.string.data_updated.
 */
@Composable
fun DataUpdatedText(createdStr: String) {
    Text(
        stringResource(R.string.data_updated, createdStr),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}
