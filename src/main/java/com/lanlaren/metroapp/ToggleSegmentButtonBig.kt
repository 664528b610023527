package com.lanlaren.metroapp

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One segment of a connected toggle row: the outer ends of the row (isFirst / isLast) are fully
 * rounded, the inner edges only slightly. The selected segment is filled with the primary colour.
 */
@Composable
fun ToggleSegmentButtonBig(
    text: String,
    isFirst: Boolean,
    isLast: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    width: Dp
) {
    val outer = 27.dp
    val inner = 6.dp
    val shape = RoundedCornerShape(
        topStart = if (isFirst) outer else inner,
        bottomStart = if (isFirst) outer else inner,
        topEnd = if (isLast) outer else inner,
        bottomEnd = if (isLast) outer else inner
    )
    TextButton(
        onClick = onClick,
        modifier = Modifier.width(width).height(54.dp),
        shape = shape,
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
        )
    ) {
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }
}
