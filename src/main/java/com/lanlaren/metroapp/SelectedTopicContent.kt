/*
 * Builds a row showing the selected topic text, or a string resource prompt when it is empty,
 * followed by an expand icon.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal fun selectedTopicContent(selectedTopic: MutableState<String>): @Composable RowScope.() -> Unit {
    return {
        // Reading the state inside the lambda makes the row recompose when the selection changes.
        val text = selectedTopic.value.ifEmpty {
            stringResource(R.string.select_topic)
        }
        // Weight 1f gives the text all remaining width, which pushes the icon to the row's end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Start
        )
        // A null content description keeps accessibility services from announcing the icon.
        Icon(
            painter = painterResource(R.drawable.ic_expand_more),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}
