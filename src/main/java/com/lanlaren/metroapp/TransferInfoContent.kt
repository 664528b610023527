package com.lanlaren.metroapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The head of a segment: the line it rides (its name on the line's colour), the station it connects
 * with when it is a transfer station, the station's hint text, and a button that opens the station's
 * information ([onShowAddInfo]). [compact] packs it tighter.
 */
@Composable
fun TransferInfoContent(
    station: Station,
    linesMap: Map<String, Line>,
    newBadgeColor: Color,
    hintText: String,
    onShowAddInfo: () -> Unit,
    compact: Boolean,
    lineColor: Color
) {
    val line = linesMap[station.lineId]
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .background(lineColor, RoundedCornerShape(7.dp))
                    .padding(horizontal = 8.dp, vertical = if (compact) 2.dp else 4.dp)
            ) {
                Text(
                    text = line?.name ?: station.lineId,
                    color = newBadgeColor,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            val transferName = station.transferName
            if (!transferName.isNullOrBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                Icon(
                    painter = painterResource(R.drawable.ic_transfer),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(text = transferName, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onShowAddInfo, modifier = Modifier.size(if (compact) 32.dp else 40.dp)) {
                Icon(
                    painter = painterResource(R.drawable.ic_info),
                    contentDescription = stringResource(R.string.information),
                    modifier = Modifier.size(16.dp)
                )
            }
        }
        if (hintText.isNotBlank()) {
            Text(
                text = hintText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
