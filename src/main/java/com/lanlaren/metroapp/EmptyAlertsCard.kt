/*
 * Shows the empty state of the important-messages list: a bordered card with a 32 dp spinner or
 * bell icon, then a title and a hint, centred in a column.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The important-messages list with nothing in it; a spinner instead of the icon while refreshing. */
@Composable
fun EmptyAlertsCard(isRefreshing: Boolean) {
    // A short local alias for the colour scheme, used for the card, border, icon and hint colours.
    val cs = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cs.surfaceContainerLow,
        border = BorderStroke(1.dp, cs.outlineVariant)
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The spinner and the icon are both 32 dp, so switching between them does not move the
            // text below.
            if (isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
            } else {
                // The icon is decorative (no content description), so screen readers read only the
                // two texts.
                Icon(
                    painter = painterResource(R.drawable.ic_notification),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = cs.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.no_notifications),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            // The hint uses onSurfaceVariant so it reads as secondary to the title above.
            Text(
                text = stringResource(R.string.empty_here),
                style = MaterialTheme.typography.bodyMedium,
                color = cs.onSurfaceVariant
            )
        }
    }
}
