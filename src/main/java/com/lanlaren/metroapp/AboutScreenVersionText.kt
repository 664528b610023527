/*
 * Renders the version badge by formatting the about_version string resource with the current
 * version and update date, in that order. The state values are read inside the composable, so
 * Compose recomposes the text whenever either state changes.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class AboutScreenVersionText(
    private val fetchedVersion: MutableState<String>,
    private val fetchedUpdateDate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Text(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
            text = stringResource(R.string.about_version, fetchedVersion.value, fetchedUpdateDate.value)
        )
    }
}
