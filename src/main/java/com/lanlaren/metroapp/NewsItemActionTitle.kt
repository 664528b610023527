/*
 * Shows the item's action title as plain text in a row, with empty text when the title is null.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NewsItemActionTitle(
    private val item: FirestoreNews
) {
    @Composable
    fun RowScope.Content() {
        Text(item.actionTitle.orEmpty())
    }
}
