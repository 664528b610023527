/*
 * Wraps the card-type selection content in a full-width surface with 28dp rounded corners and the
 * theme's surface colour. Every argument is passed through unchanged.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a private top-level function, it is visible only inside this file. The selection state and
 * both callbacks stay owned by the caller and are forwarded as they are.
 */
@Composable
private fun CardTypeSelectionSurface(
    title: String,
    itemGap: Float,
    typeItems: List<Pair<String, String>>,
    outerRadius: Float,
    innerRadius: Float,
    selectedType: MutableState<String>,
    onDismiss: () -> Unit,
    onApply: (String) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        CardTypeSelectionContent(
            title = title,
            itemGap = itemGap,
            typeItems = typeItems,
            outerRadius = outerRadius,
            innerRadius = innerRadius,
            selectedType = selectedType,
            onDismiss = onDismiss,
            onApply = onApply
        )
    }
}
