/*
 * Shows a station's note as a tappable assist chip in the tertiary container colours, with an icon
 * before the text.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A station's extra note in one line; tapping it opens the whole note. */
@Composable
fun RouteAddInfoChip(text: String, onClick: () -> Unit) {
    // The label is cut to one line with an ellipsis and the chip is capped at 480dp wide, so a
    // long note never stretches its row. The icon has no content description because it only
    // decorates; the label carries the meaning. It is sized with AssistChipDefaults.IconSize to
    // fit the chip's standard icon slot, and it takes the label's colour.
    AssistChip(
        onClick = onClick,
        label = { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = {
            Icon(
                painter = painterResource(R.drawable.ic_addinfo),
                contentDescription = null,
                modifier = Modifier.size(AssistChipDefaults.IconSize),
            )
        },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            labelColor = MaterialTheme.colorScheme.onTertiaryContainer,
            leadingIconContentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ),
        modifier = Modifier.widthIn(max = 480.dp),
    )
}
