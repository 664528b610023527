/*
 * Shows a dialog where the user drags transport cards into a new order, and passes the order back
 * only when they confirm. ReorderCardsDialog keeps a working copy of the list and gives it to
 * ReorderableCardsList. The list keeps only the drag state: the dragged card's id and its pixel
 * offset. On each drag step it finds the visible neighbour the card has crossed and calls onMove
 * with two indices. The dialog rebuilds its list, and the drag offset is adjusted so the card
 * stays under the finger. Cancel or dismissal drops the working copy.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex

/**
 * Диалог для изменения порядка отображения транспортных карт.
 */
@Composable
fun ReorderCardsDialog(
    initialCards: List<TransportCard>,
    onDismissRequest: () -> Unit,
    onApplyOrder: (List<TransportCard>) -> Unit
) {
    // Working copy of the order. It is remembered without a key, so a new initialCards passed
    // while the dialog is open is ignored. onMove replaces it with a new list so Compose sees the
    // change: moving 0 to 2 in [A, B, C] removes A to leave [B, C], then inserts it at 2 to give
    // [B, C, A].
    var cardsList by remember { mutableStateOf(initialCards) }

    // usePlatformDefaultWidth = false lets fillMaxWidth(0.9f) set the width. Confirm calls
    // onApplyOrder before onDismissRequest, so the caller gets the order before the dialog closes.
    AlertDialog(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(vertical = 16.dp),
        onDismissRequest = onDismissRequest,
        title = {
            Text(
                text = stringResource(R.string.reorder_cards_title),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface
            )
        },
        text = {
            ReorderableCardsList(
                list = cardsList,
                onMove = { from, to ->
                    val reordered = cardsList.toMutableList()
                    reordered.add(to, reordered.removeAt(from))
                    cardsList = reordered
                }
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    onApplyOrder(cardsList)
                    onDismissRequest()
                }
            ) {
                Text(
                    text = stringResource(R.string.button_apply),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismissRequest,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                // Cancel only dismisses, so the reordered list is dropped.
                Text(
                    text = stringResource(R.string.dialog_cancel),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}

/**
 * Shows the cards and reports each drag swap as (from, to) indices into list. It does not change
 * the order itself; it only redraws when the caller passes a new list.
 */
@Composable
private fun ReorderableCardsList(
    list: List<TransportCard>,
    onMove: (Int, Int) -> Unit
) {
    // Its layoutInfo gives on-screen positions during a drag, so only visible items can become
    // swap targets.
    val lazyListState = rememberLazyListState()
    // Id of the card being dragged, or null when none is. Using the id instead of the index keeps
    // the highlight on the right card after it moves.
    var draggingKey by remember { mutableStateOf<String?>(null) }
    // Pixels the dragged card is drawn away from its laid-out slot. It is reset to 0 at start, end
    // and cancel.
    var dragOffset by remember { mutableFloatStateOf(0f) }

    LazyColumn(
        state = lazyListState,
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Keys are card ids, so items keep their identity across moves for animateItem and
        // pointerInput. Ids must be unique, because LazyColumn rejects duplicate keys.
        itemsIndexed(
            items = list,
            key = { _, card -> card.id }
        ) { _, card ->
            val isDraggingThis = card.id == draggingKey

            // Last four characters of the number, for example "1234567890" gives "7890". A shorter
            // number is shown whole, and an empty one shows bullets.
            val cardNumberLast4 = card.fullNumber
                .takeLast(4)
                .takeIf { it.isNotEmpty() }
                ?: "••••"

            // Raises the dragged card to 6dp and lowers it back on release. A damping ratio of 1
            // means no bounce.
            val elevation by animateDpAsState(
                targetValue = if (isDraggingThis) 6.dp else 0.dp,
                animationSpec = spring(dampingRatio = 1f, stiffness = 400f),
                label = "elevation"
            )

            // The dragged card gets the higher container tone so it stands out.
            val backgroundColor = if (isDraggingThis) {
                MaterialTheme.colorScheme.surfaceContainerHigh
            } else {
                MaterialTheme.colorScheme.surfaceContainer
            }

            // zIndex draws the dragged card over neighbours it overlaps. graphicsLayer moves only
            // the drawing, not the layout. The dragged item gets no placement animation because
            // the offset adjustment already places it, while other cards slide with a spring.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .zIndex(if (isDraggingThis) 1f else 0f)
                    .graphicsLayer {
                        if (isDraggingThis) {
                            // dragOffset is read inside the layer block, so a change in it redraws
                            // this layer and does not recompose the item.
                            translationY = dragOffset
                        }
                    }
                    .animateItem(
                        fadeInSpec = null,
                        placementSpec = if (!isDraggingThis) spring(stiffness = 1500f) else null,
                        fadeOutSpec = null,
                    ),
                shape = RoundedCornerShape(16.dp),
                color = backgroundColor,
                shadowElevation = elevation
            ) {
                // Transparent container so the Surface colour and shape show through.
                ListItem(
                    colors = ListItemDefaults.colors(
                        containerColor = Color.Transparent,
                    ),
                    headlineContent = {
                        Text(
                            text = card.name,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    },
                    supportingContent = {
                        Text(
                            text = stringResource(R.string.card_number_suffix, cardNumberLast4),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    },
                    trailingContent = {
                        Icon(
                            painter = painterResource(R.drawable.ic_reorder),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .size(48.dp)
                                .padding(12.dp)
                                .pointerInput(card.id) {
                                    // Dragging starts only from the handle icon. Keying
                                    // pointerInput on card.id keeps the gesture running when the
                                    // card changes index.
                                    detectVerticalDragGestures(
                                        onDragStart = {
                                            draggingKey = card.id
                                            dragOffset = 0f
                                        },
                                        onDragEnd = {
                                            draggingKey = null
                                            dragOffset = 0f
                                        },
                                        onDragCancel = {
                                            draggingKey = null
                                            dragOffset = 0f
                                        },
                                        onVerticalDrag = { change, delta ->
                                            change.consume()
                                            dragOffset += delta

                                            lazyListState.layoutInfo.visibleItemsInfo
                                                .firstOrNull { it.key == card.id }?.let { currentItem ->
                                                    val currentTop = currentItem.offset + dragOffset
                                                    // Visual middle of the dragged card. For example,
                                                    // offset 100 plus drag 70 gives top 170, and with
                                                    // size 80 the middle is 210.
                                                    val currentMiddle = currentTop + currentItem.size / 2f

                                                    // Swap with the first visible item whose middle the dragged card has crossed
                                                    val targetItem = lazyListState.layoutInfo.visibleItemsInfo
                                                        .firstOrNull { item ->
                                                            item.key != card.id && when {
                                                                // A card above is crossed when the dragged middle
                                                                // rises past its middle. A card below is crossed
                                                                // when it drops past. A neighbour below at offset
                                                                // 186 with size 80 has its middle at 226, so 210
                                                                // does not cross it yet.
                                                                item.index < currentItem.index ->
                                                                    currentMiddle < item.offset + item.size / 2f
                                                                else ->
                                                                    currentMiddle > item.offset + item.size / 2f
                                                            }
                                                        }

                                                    targetItem?.let {
                                                        // After the move the card is laid out at the
                                                        // target's slot, so the slot difference is added to
                                                        // dragOffset. With offset 100, drag 80 and target
                                                        // offset 186, the drag becomes -6, and 186 - 6 = 180
                                                        // keeps the card where it was drawn.
                                                        dragOffset += currentItem.offset - it.offset
                                                        // Indices come from layoutInfo and match positions
                                                        // in list, because items are emitted in list order.
                                                        onMove(currentItem.index, it.index)
                                                    }
                                                }
                                        }
                                    )
                                }
                        )
                    }
                )
            }
        }
    }
}
