/*
 * Draws one row of a rate list with Compose: the name on the left and, only when a value exists, a
 * bold price in the primary colour at the right edge.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One tariff line: its name, and its price when the document has one. */
@Composable
fun RateItemContent(rate: RateItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) measures the name after the unweighted price, so the name gets only the
        // leftover width and a long name wraps instead of pushing the price off the row.
        Text(rate.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With a null value neither the gap nor the price is emitted, so the name fills the row.
        rate.value?.let {
            Spacer(Modifier.width(12.dp))
            Text(it, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
    }
}
