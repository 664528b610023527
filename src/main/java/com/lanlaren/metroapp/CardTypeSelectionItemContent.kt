/*
 * Returns a composable lambda for one radio row of the style list; rows that share the same
 * selectedType state act as one radio group, because a click writes the row's value and only the
 * row whose value matches shows as selected.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One radio row of the style list: checked while [selectedType] holds [value]. */
internal fun CardTypeSelectionItemContent(
    label: String,
    value: String,
    selectedType: MutableState<String>
): @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Writing to the shared state recomposes every row reading it, which unchecks the row that
        // was selected before.
        RadioButton(selected = selectedType.value == value, onClick = { selectedType.value = value })
        Text(text = label)
    }
}
