/*
 * Renders a dialog body in which the user picks one value from a list of label/value pairs, then
 * confirms or cancels. The current pick lives in the caller-owned selectedType state. Tapping an
 * item writes its value there, and the confirm button reads it back and passes it to onApply, so
 * nothing is applied before confirmation. Items are stacked with itemGap spacing, and each item's
 * corner radii depend on its position in the list.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * itemGap, outerRadius and innerRadius are plain floats that are turned into dp at use, so 12f
 * becomes 12.dp.
 */
@Composable
internal fun CardTypeSelectionContent(
    title: String,
    itemGap: Float,
    typeItems: List<Pair<String, String>>,
    outerRadius: Float,
    innerRadius: Float,
    selectedType: MutableState<String>,
    onDismiss: () -> Unit,
    onApply: (String) -> Unit
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(modifier = Modifier.height(16.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(itemGap.dp)
        ) {
            // Each pair is destructured as (label, value): the label is shown and the value is
            // what gets stored. An empty list draws no items, but the buttons still appear, and
            // confirming then passes whatever selectedType already held.
            typeItems.forEachIndexed { index, (label, value) ->
                // Outer corners are rounded more strongly at the ends of the group
                val shape = when {
                    // A single item is both first and last, so it gets outerRadius on all corners.
                    // This check must come before the index checks, or index 0 would match and its
                    // bottom would get innerRadius.
                    typeItems.size == 1 -> RoundedCornerShape(outerRadius.dp)
                    index == 0 -> RoundedCornerShape(
                        topStart = outerRadius.dp,
                        topEnd = outerRadius.dp,
                        bottomStart = innerRadius.dp,
                        bottomEnd = innerRadius.dp
                    )
                    // With three items, index 0 gets outer top and inner bottom, index 1 gets
                    // inner all round, and index 2 gets inner top and outer bottom.
                    index == typeItems.lastIndex -> RoundedCornerShape(
                        topStart = innerRadius.dp,
                        topEnd = innerRadius.dp,
                        bottomStart = outerRadius.dp,
                        bottomEnd = outerRadius.dp
                    )
                    else -> RoundedCornerShape(innerRadius.dp)
                }

                // clip comes before clickable and uses the same shape as the Surface, so the press
                // ripple stays inside the rounded outline rather than the rectangular bounds.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .clickable { selectedType.value = value },
                    shape = shape,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    content = CardTypeSelectionItemContent(
                        label = label,
                        value = value,
                        selectedType = selectedType
                    )
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only calls onDismiss. It does not reset selectedType, so taps made in the
            // dialog remain in the state object.
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                ),
                content = { Text(stringResource(R.string.card_stgs_edit_dialog_cancel)) }
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Confirm hands over whatever value selectedType holds at click time.
            Button(
                onClick = { onApply(selectedType.value) },
                shape = RoundedCornerShape(20.dp),
                content = { Text(stringResource(R.string.card_stgs_edit_dialog_ok)) }
            )
        }
    }
}
