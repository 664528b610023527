/*
 * Draws one language option as a round chip whose colours and font weight follow selected; the
 * caller owns which option is selected and learns of taps only through onClick.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

/**
 * One round language choice of SettingsLanguageRow; the selected one is filled with the primary
 * colour.
 */
@Composable
fun LanguageButton(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and so sets the size; selectable reports the chip as a
    // radio option with its selected state for accessibility and sends taps to onClick, while
    // contentColor gives the Text inside the matching colour.
    Surface(
        modifier = modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        shape = CircleShape,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        // Centres the label within whatever size the caller's modifier gives.
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
