/*
 * Renders a pull-to-refresh feed of metro messages as cards tinted by message type, and lets the
 * user open a message's source link after confirming it in a dialog. ImportantNewsScreen collects
 * the message list and the refreshing flag from AlertsViewModel and hands each message to
 * MessageItem. MessageItem converts the raw type through MessageType.from, then gets its colors
 * from messageColorScheme and its icon from messageIcon. Each card keeps its own remembered dialog
 * flag, and only confirming in OpenExternalLinkDialog launches the system view intent.
 */
package com.lanlaren.metroapp

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MessageItem(message: MetroMessage, modifier: Modifier = Modifier) {
    // The type is resolved once per composition, and both the color set and the icon come from it,
    // so they always match.
    val type = MessageType.from(message.type)
    val colors = messageColorScheme(type)
    val context = LocalContext.current
    // This flag lives in each card's own composition, so only the tapped card shows its dialog; it
    // is remembered but not saved, so it resets when the item leaves the lazy list or the
    // configuration changes.
    var showOpenSourceDialog by remember { mutableStateOf(false) }

    // The border and the surface use the same 12dp rounded shape, so the outline follows the
    // card's corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, colors.outline, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = colors.container
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Иконка в цветном кружке
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(colors.iconBg),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription makes screen readers skip this icon.
                Icon(
                    painter = painterResource(messageIcon(type)),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.iconTint
                )
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the text column whatever width is left after the 38dp circle and
            // the 12dp spacer, so a long body wraps instead of pushing the row past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = message.body,
                    color = colors.onContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(3.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The date uses the body color at 65% alpha, so it reads as secondary text
                    // while still following the theme.
                    Text(
                        text = message.formattedDate,
                        color = colors.onContainer.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall
                    )
                    // A blank source, empty or whitespace only, hides the button, and this button
                    // is the only thing that sets the dialog flag.
                    if (message.source.isNotBlank()) {
                        // The fixed 24dp height and zero vertical padding keep the link button
                        // about as tall as the small date text, so the footer row stays compact.
                        TextButton(
                            onClick = { showOpenSourceDialog = true },
                            modifier = Modifier.height(24.dp),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                        ) {
                            Text(
                                text = "Открыть источник",
                                color = colors.actionColor,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }

    if (showOpenSourceDialog) {
        OpenExternalLinkDialog(
            url = message.source,
            onConfirm = {
                showOpenSourceDialog = false
                try {
                    // Uri.parse does not validate the string, so a malformed link or one no app
                    // can handle only fails at startActivity and falls into the catch below.
                    // NEW_TASK lets the intent start from a context that may not be an Activity.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(message.source)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.could_not_open_link),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            onDismiss = { showOpenSourceDialog = false }
        )
    }
}

/**
 * Shows the full URL before the app is left. Both callbacks belong to the caller, and a back press
 * or outside tap goes to onDismiss, the same as Cancel.
 */
@Composable
private fun OpenExternalLinkDialog(
    url: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) {
                Text("Перейти")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                Text("Отмена")
            }
        },
        title = { Text("Открыть внешнюю ссылку?") },
        text = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHighest
            ) {
                // Wrapping the URL in SelectionContainer lets the user copy it without opening it.
                SelectionContainer {
                    Text(
                        text = url,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    )
}

// ── Цвета с учётом тёмной/светлой темы ───────────────────────────────────────

@Composable
fun messageColorScheme(type: MessageType): MessageColors = when (type) {
    // The when has no else branch, so it compiles only while these four cases cover every
    // MessageType; a new type needs a branch here and in messageIcon. Colors come from
    // MaterialTheme roles, so they follow the light or dark theme, and each outline is the accent
    // color at 35% alpha.
    MessageType.WARNING -> MessageColors(
        container     = MaterialTheme.colorScheme.errorContainer,
        onContainer   = MaterialTheme.colorScheme.onErrorContainer,
        iconBg        = MaterialTheme.colorScheme.error,
        iconTint      = MaterialTheme.colorScheme.onError,
        outline       = MaterialTheme.colorScheme.error.copy(alpha = 0.35f),
        actionColor   = MaterialTheme.colorScheme.error
    )
    MessageType.UPDATE -> MessageColors(
        container     = MaterialTheme.colorScheme.primaryContainer,
        onContainer   = MaterialTheme.colorScheme.onPrimaryContainer,
        iconBg        = MaterialTheme.colorScheme.primary,
        iconTint      = MaterialTheme.colorScheme.onPrimary,
        outline       = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
        actionColor   = MaterialTheme.colorScheme.primary
    )
    MessageType.ANNOUNCEMENT -> MessageColors(
        container     = MaterialTheme.colorScheme.secondaryContainer,
        onContainer   = MaterialTheme.colorScheme.onSecondaryContainer,
        iconBg        = MaterialTheme.colorScheme.secondary,
        iconTint      = MaterialTheme.colorScheme.onSecondary,
        outline       = MaterialTheme.colorScheme.secondary.copy(alpha = 0.35f),
        actionColor   = MaterialTheme.colorScheme.secondary
    )
    // OTHER uses neutral surface roles: an outline-colored circle with a surface-colored icon, and
    // a link color equal to the body text color.
    MessageType.OTHER -> MessageColors(
        container     = MaterialTheme.colorScheme.surfaceVariant,
        onContainer   = MaterialTheme.colorScheme.onSurfaceVariant,
        iconBg        = MaterialTheme.colorScheme.outline,
        iconTint      = MaterialTheme.colorScheme.surface,
        outline       = MaterialTheme.colorScheme.outlineVariant,
        actionColor   = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * This function is not composable and returns a drawable resource id. ANNOUNCEMENT and OTHER share
 * ic_addinfo, so only their colors tell them apart.
 */
fun messageIcon(type: MessageType): Int = when (type) {
    MessageType.WARNING      -> R.drawable.ic_info
    MessageType.UPDATE       -> R.drawable.ic_correct
    MessageType.ANNOUNCEMENT -> R.drawable.ic_addinfo
    MessageType.OTHER        -> R.drawable.ic_addinfo
}

// ── Лента ─────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportantNewsScreen(viewModel: AlertsViewModel, modifier: Modifier = Modifier) {
    // collectAsState recomposes the screen whenever the view model emits a new list or refreshing
    // value.
    val messages by viewModel.messages.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    // The indicator follows the view model's isRefreshing value, not the gesture, and a pull only
    // calls refresh.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh    = { viewModel.refresh() },
        modifier     = modifier.fillMaxSize(),
        state        = rememberPullToRefreshState()
    ) {
        // contentPadding adds 12dp above the list, and spacedBy puts 10dp between items.
        LazyColumn(
            modifier            = Modifier.fillMaxSize(),
            contentPadding      = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Because spacedBy also applies after this spacer, the first card starts 12 + 2 + 10 =
            // 24dp below the top of the list.
            item { Spacer(Modifier.height(2.dp)) }

            // The empty card appears only when the list is empty and no refresh is running. An
            // empty list during a refresh shows just the spacer and the indicator.
            if (messages.isEmpty() && !isRefreshing) {
                item {
                    // fillParentMaxHeight(0.6f) sizes the box to 60% of the list's viewport, for
                    // example 480dp of an 800dp viewport, and the card is centered in that area.
                    Box(
                        modifier = Modifier
                            .fillParentMaxHeight(0.6f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The literal false is correct, because this branch is reached only when
                        // isRefreshing is false.
                        EmptyAlertsCard(isRefreshing = false)
                    }
                }
            } else {
                // Keying by id keeps each card's remembered dialog flag attached to its message
                // when the list changes. LazyColumn requires unique keys, so duplicate ids throw.
                items(messages, key = { it.id }) { message ->
                    MessageItem(message)
                }
            }
        }
    }
}
