/*
 * Shows the news tab: a row of three segmented buttons chooses which of three screens is drawn
 * below it. The selected index is kept across recreation, and the unread count from
 * NotificationBadgeViewModel drives both the badge on the first button and a LaunchedEffect. That
 * effect marks all messages seen whenever the tab is shown with the first button selected and the
 * count is above 0.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The news tab: three connected buttons switch between important messages, line alerts and
 * app news. While the tab is [shown] with the important messages, new ones count as seen (MainScreen
 * keeps the tab composed behind the others, hence [shown]); elsewhere their number shows on the
 * first button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedButtonsScreen(
    alertsViewModel: AlertsViewModel,
    linesViewModel: LinesViewModel,
    newsViewModel: NewsViewModel,
    badgeViewModel: NotificationBadgeViewModel,
    shown: Boolean,
) {
    // rememberSaveable keeps the chosen button across configuration changes and process
    // recreation; 0 is the important messages.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    val unreadCount by badgeViewModel.unreadCount.collectAsState()
    // The order here must match the when below: index 0 important, 1 line alerts, 2 app news.
    val labels = listOf(R.string.label_important, R.string.label_actual, R.string.app_news)

    // Keyed on all three values, so messages that arrive while the first button is open are marked
    // seen again at once.
    LaunchedEffect(shown, selected, unreadCount) {
        if (shown && selected == 0 && unreadCount > 0) badgeViewModel.markAllSeen()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // itemShape(index, size) rounds only the outer ends of the first and last buttons, so
            // the three buttons look joined.
            labels.forEachIndexed { index, label ->
                SegmentedButton(
                    selected = selected == index,
                    onClick = { selected = index },
                    shape = SegmentedButtonDefaults.itemShape(index, labels.size),
                    icon = {}
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(label), maxLines = 1)
                        // The badge is hidden while the first button is selected, since its
                        // messages are marked seen then.
                        if (index == 0 && selected != 0 && unreadCount > 0) {
                            Spacer(Modifier.width(6.dp))
                            Badge { Text(unreadCount.toString()) }
                        }
                    }
                }
            }
        }
        // else covers index 2 and any other value.
        when (selected) {
            0 -> ImportantNewsScreen(alertsViewModel)
            1 -> ActualTabScreen(linesViewModel)
            else -> NewsScreen(newsViewModel)
        }
    }
}
