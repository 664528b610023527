/*
 * Builds the settings screen for one transit card: it loads the card's document from
 * users/{uid}/cards/{cardId} in Firestore into local Compose state, shows the card image, name,
 * spaced number, a style picker and a notification switch, and writes each change back to that
 * same document. Boolean flags drive which of the delete, rename, permission-warning and style
 * dialogs is shown; the three helper dialogs only report choices through callbacks and leave
 * saving to the screen. Closing always goes through closeWithAnimation, which hides the content
 * first and calls onClose after the exit animation. Deleting is handed to the caller through
 * onDeleteRequested, and reminders are scheduled through AppNotificationManager once the switch is
 * on and an end date is stored.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import androidx.compose.ui.text.AnnotatedString

/**
 * Holds all editable values as remembered state seeded from the parameters, then overwrites them
 * when the Firestore read succeeds. Until that read finishes, the screen shows an empty name and
 * the style from initialType.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CardSettingsScreen(
    cardId: String,
    cardNumber: String,
    initialType: String,
    podorozhnik: Boolean? = null,
    onDeleteRequested: (cardId: String) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val db = Firebase.firestore
    // This is null when nobody is signed in, and every Firestore read or write below is skipped in
    // that case, so the screen then only reflects local state.
    val uid = Firebase.auth.currentUser?.uid

    var cardName by remember { mutableStateOf("") }
    var cardType by remember { mutableStateOf(initialType) }
    // Keyed on the parameter, so a new podorozhnik value from the caller resets this state. The
    // document's value replaces it only when the stored field is a real Boolean.
    var cardPodorozhnik by remember(podorozhnik) { mutableStateOf(podorozhnik) }
    var monthlyStartDate by remember { mutableStateOf<String?>(null) }
    var monthlyEndDate by remember { mutableStateOf<String?>(null) }
    var editNameDialog by remember { mutableStateOf(false) }
    var showTypeDialog by remember { mutableStateOf(false) }
    var detailsVisible by remember { mutableStateOf(false) }
    var skinId by remember { mutableStateOf(0) }
    var notifyEnabled by remember { mutableStateOf(false) }
    // Guards the one-time copy of the stored notify flag, so a later reload for another cardId
    // does not undo the switch position the user set on this screen.
    var notifyLoaded by remember { mutableStateOf(false) }
    var showNotifDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // A refusal shows the dialog that points to the system settings.
    val notifPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            // The switch stays off here; the warning dialog only asks the user to allow
            // notifications in the system settings.
            showNotifDialog = true
        } else {
            // Mirrors the switch's own on-path: local state first, then an unawaited write of
            // notify=true, so a failed write is not reported on this screen.
            notifyEnabled = true
            if (uid != null) {
                db.collection("users").document(uid).collection("cards").document(cardId).update("notify", true)
            }
        }
    }

    // Starts the content hidden and flips it on after the first composition, so AnimatedVisibility
    // plays its enter animation instead of appearing at once.
    LaunchedEffect(Unit) { detailsVisible = true }

    // Re-runs whenever cardId changes. The read is callback-based, so state updates land whenever
    // Firestore answers, and a failed read leaves the defaults in place.
    LaunchedEffect(cardId) {
        if (uid == null) return@LaunchedEffect
        db.collection("users").document(uid)
            .collection("cards").document(cardId)
            .get()
            .addOnSuccessListener { doc ->
                cardName = doc.getString("name") ?: "Транспортная карта"
                // A missing type keeps the caller's initialType rather than blanking the skin.
                cardType = doc.getString("type") ?: initialType
                // A safe cast, so a missing field or a value of another type leaves
                // cardPodorozhnik as the caller passed it.
                val pod = doc.get("podorozhnik") as? Boolean
                if (pod != null) cardPodorozhnik = pod
                monthlyStartDate = doc.getString("monthlyStartDate")
                monthlyEndDate = doc.getString("monthlyEndDate")
                // notify берём из документа только при первой загрузке
                if (!notifyLoaded) {
                    // Anything other than a stored true, including a missing field, counts as off.
                    notifyEnabled = doc.getBoolean("notify") == true
                    notifyLoaded = true
                }
            }
           .addOnFailureListener { }
    }

    LaunchedEffect(cardType) {
        // Runs on every style change, including the one from the loaded document. A blank type
        // falls back to initialType, so the lookup is never done with an empty name.
        skinId = drawableIdByName(cardType.ifBlank { initialType }, context.resources, context.packageName)
    }

    // Планируем уведомления, когда notify включён и задана дата окончания
    LaunchedEffect(monthlyEndDate, notifyEnabled) {
        // Re-runs when either key changes. When the switch is off or no end date is stored, the
        // effect does nothing.
        if (notifyEnabled && !monthlyEndDate.isNullOrBlank()) {
            AppNotificationManager.scheduleCardNotifications(context)
        }
    }

    // Сначала прячем содержимое, затем закрываем экран после анимации
    fun closeWithAnimation() {
        // Setting this to false starts the exit animation: fade over 180 ms and slide over 200 ms.
        detailsVisible = false
        // The 260 ms wait is longer than the slowest exit part (200 ms), so the content has fully
        // left before the caller removes the screen.
        scope.launch { delay(260); onClose() }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {

        // The slide offset is an eighth of the content height. For example, 800 px of content
        // enters from 100 px below and leaves toward the same offset.
        AnimatedVisibility(
            visible = detailsVisible,
            enter = fadeIn(animationSpec = tween(220)) + slideInVertically(animationSpec = tween(260)) { full -> full / 8 },
            exit = fadeOut(animationSpec = tween(180)) + slideOutVertically(animationSpec = tween(200)) { full -> full / 8 }
        ) {
            val topIconTint = MaterialTheme.colorScheme.onSurface

            Box(modifier = Modifier.fillMaxSize()) {

                // ── Кнопка назад ─────────────────────────────────────────
                // (скрывается вместе с кнопкой удаления когда notifyEnabled)

                // ── Кнопка удалить – только когда уведомления выключены ──
                if (!notifyEnabled) {
                    // Both top buttons exist only while notifications are off; with the switch on,
                    // neither the close nor the delete icon is composed.
                    IconButton(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(top = 5.dp, start = 2.dp),
                        onClick = { closeWithAnimation() }
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "Назад", tint = topIconTint)
                    }
                    // Only opens the confirmation dialog; nothing is deleted until it is
                    // confirmed.
                    IconButton(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 5.dp, end = 2.dp),
                        onClick = { showDeleteDialog = true }
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = "Удалить", tint = topIconTint)
                    }
                }

                // ── Контент (скроллится когда уведомления включены) ──────
                val cardContentModifier = if (notifyEnabled) {
                    // With notifications on, the column is pinned to the top so it can scroll.
                    // fillMaxWidth followed by widthIn caps it at 480 dp, and the 16 dp side
                    // padding applies inside that cap: on a 600 dp wide window, the content is 448
                    // dp.
                    Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.safeDrawing).fillMaxWidth().widthIn(max = 480.dp).padding(horizontal = 16.dp)
                } else {
                    // With notifications off, the column is centred in the Box and does not
                    // scroll.
                    Modifier.align(Alignment.Center).windowInsetsPadding(WindowInsets.safeDrawing).fillMaxWidth().widthIn(max = 480.dp).padding(horizontal = 16.dp)
                }

                // verticalScroll comes before padding, so the 56 dp top and 24 dp bottom gaps
                // belong to the scrolled content and move with it.
                Column(
                    modifier = cardContentModifier
                        .then(if (notifyEnabled) Modifier.verticalScroll(rememberScrollState()).padding(top = 56.dp, bottom = 24.dp) else Modifier),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The height follows from the width: a 320 dp wide image is about 201.8 dp
                    // tall (320 / 1.586). skinId starts as 0 and is replaced by the effect keyed
                    // on cardType.
                    Image(painter = painterResource(id = skinId), contentDescription = cardName, modifier = Modifier.fillMaxWidth(0.92f).aspectRatio(1.586f))
                    Spacer(Modifier.height(8.dp))
                    // Tapping the name opens the rename dialog; indication = null removes the
                    // press ripple.
                    Text(text = cardName, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { editNameDialog = true })
                    Spacer(Modifier.height(4.dp))
                    // A short tap does nothing. A long press copies the raw cardNumber, not the
                    // spaced text that is shown, and confirms it with a toast.
                    Text(text = formatCardNumberSpaced(cardNumber), modifier = Modifier.combinedClickable(onClick = {}, onLongClick = { clipboard.setText(AnnotatedString(cardNumber)); Toast.makeText(context, "Номер скопирован", Toast.LENGTH_SHORT).show() }))
                    Spacer(Modifier.height(12.dp))
                    // Only opens the style dialog; the saving happens in its onApply callback.
                    TextButton(onClick = { showTypeDialog = true }, shape = RoundedCornerShape(10.dp)) {
                        Text(stringResource(R.string.card_style), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    Spacer(Modifier.height(12.dp))

                    // ── Карточка уведомлений ──────────────────────────────
                    Card(
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        elevation = CardDefaults.cardElevation(2.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = "Уведомления",
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "Напоминание о продлении Москвенок +",
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // Turning the switch on without permission does not change state,
                                // and the launcher callback decides the result. Turning it off, or
                                // on with permission already held, is applied at once.
                                Switch(
                                    checked = notifyEnabled,
                                    onCheckedChange = { checked ->
                                        if (checked && !AppNotificationManager.hasNotificationPermission(context)) {
                                            // Asks for the permission; the switch turns on only once it is granted.
                                            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                        } else {
                                            // The local state changes before the write and does
                                            // not wait for it, so the switch reflects the user's
                                            // choice even if the Firestore update later fails.
                                            notifyEnabled = checked
                                            if (uid != null) {
                                                db.collection("users").document(uid)
                                                    .collection("cards").document(cardId)
                                                    .update("notify", checked)
                                            }
                                        }
                                    },
                                    modifier = Modifier.padding(bottom = 4.dp)
                                )
                            }

                            // visible is the constant true, so this explanatory block is always
                            // composed with the notification card.
                            AnimatedVisibility(
                                visible = true,
                                enter = expandVertically(animationSpec = tween(280), expandFrom = Alignment.Top) +
                                        fadeIn(animationSpec = tween(220)),
                                exit = shrinkVertically(animationSpec = tween(240), shrinkTowards = Alignment.Top) +
                                        fadeOut(animationSpec = tween(180))
                            ) {
                                Column {
                                    Spacer(Modifier.height(12.dp))

                                    Text(
                                        text = "Как это работает",
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = "Уведомления рассчитываются относительно календарного месяца. Срочность может изменяться при наличии нескольких абонементов разной длины у разных проездных.",
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )

                                    Spacer(Modifier.height(10.dp))

                                    Text(
                                        text = "Почему уведомления всего 3 дня",
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = "Из-за причуд московского транспорта истечение проездных происходит в разное время, с учётом нерегулярно начала месяца. Спустя пару дней покупка проездного станет актуальной для всех.",
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )

                                    Spacer(Modifier.height(14.dp))
                                }
                            }
                        }
                    }

                } // ← закрывает Column контента

            } // ← закрывает Box верхнего уровня (AnimatedVisibility content)

        } // ← закрывает AnimatedVisibility целиком
    
    // Drawn outside AnimatedVisibility, so the dialog stays visible while the screen content
    // animates.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    if (uid == null) {
                        Toast.makeText(context, "Неавторизован", Toast.LENGTH_SHORT).show()
                    } else {
                        // The screen itself never deletes the document; it reports the id to the
                        // caller and then runs the same animated close as the back button.
                        onDeleteRequested(cardId)
                        closeWithAnimation()
                    }
                }) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("Отмена")
                }
            },
            title = { Text("Удалить карту?") },
            text = { Text("Карта будет удалена из списка.") }
        )
    }


        // The dialog leaves composition when the flag is cleared, so each opening starts fresh
        // from the current cardName.
        if (editNameDialog) {
            EditCardDialog(
                currentName = cardName,
                onDismiss = { editNameDialog = false },
                onConfirm = { newName ->
                    editNameDialog = false
                    if (uid == null || newName.isBlank()) {
                        // EditCardDialog already rejects blank names, so in practice this branch
                        // is reached when no user is signed in.
                        Toast.makeText(context, "Неавторизован или пустое имя", Toast.LENGTH_SHORT).show()
                        return@EditCardDialog
                    }
                    if (newName != cardName) {
                        // An unchanged name skips the write entirely. Otherwise the update is
                        // awaited inside a coroutine, so the result of the write decides the
                        // outcome.
                        scope.launch {
                            try {
                                db.collection("users").document(uid)
                                    .collection("cards").document(cardId)
                                    .update("name", newName)
                                    .await()
                                // The local name changes only after the write succeeds, so the
                                // screen never shows a name that was not stored.
                                cardName = newName
                            } catch (e: Exception) {
                                // On failure, cardName keeps its old value and only a toast
                                // reports the problem.
                                Toast.makeText(context, "Не удалось переименовать карту", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            )
        }

        if (showNotifDialog) {
            // The only way out is the close button or dismissing the dialog; the flag is cleared
            // in both cases.
            NotificationWarningDialog { showNotifDialog = false }
        }

        if (showTypeDialog) {
            // The offered styles depend on the podorozhnik flag. On apply, cardType changes at
            // once, which re-runs the skin lookup, and the map update is sent without waiting for
            // its result.
            CardTypeSelectionDialog(
                currentType = cardType,
                onDismiss = { showTypeDialog = false },
                onApply = { newType ->
                    showTypeDialog = false
                    cardType = newType
                    if (uid != null) {
                        db.collection("users").document(uid)
                            .collection("cards").document(cardId)
                            .update(mapOf("type" to newType))
                    }
                },
                cardList = CardStyles.forPodorozhnik(cardPodorozhnik),
                title = stringResource(R.string.card_style)
            )
        }
    } // ← закрывает Surface
} // ← закрывает CardSettingsScreen

/**
 * Keeps a pending choice locally and reports it only when the confirm button is pressed;
 * cancelling or dismissing calls onDismiss and throws the choice away. The default title is read
 * with stringResource, which is allowed because a composable's default arguments are evaluated in
 * a composable context.
 */
@Composable
fun CardTypeSelectionDialog(
    currentType: String,
    onDismiss: () -> Unit,
    onApply: (String) -> Unit,
    cardList: List<String> = CardStyles.ALL,
    title: String = stringResource(R.string.card_stgs_choose_type)
) {
    // Pairs each style key with its display label, and rebuilds the pairs only when a different
    // list is passed.
    val items = remember(cardList) {
        cardList.map { t -> CardStyles.label(t) to t }
    }
    // Keyed on currentType, so a new current value from the caller resets the pending selection.
    var selected by remember(currentType) { mutableStateOf(currentType) }
    val dialogPadding = 24.dp
    val optionSpacing = 6.dp
    val titleGap = 3.dp
    Dialog(onDismissRequest = onDismiss) {
        // The corner radius reuses the 24 dp padding value, so the rounding matches the inner
        // spacing.
        Surface(shape = RoundedCornerShape(dialogPadding), color = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.padding(dialogPadding)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = titleGap)
                )
                // The whole row and the radio button both set the selection, so tapping the label
                // works the same as tapping the circle.
                items.forEach { (label, type) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected = type }
                            .padding(vertical = optionSpacing)
                    ) {
                        RadioButton(selected = selected == type, onClick = { selected = type })
                        Text(text = label)
                    }
                }
                Spacer(Modifier.height(optionSpacing))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(R.string.card_stgs_edit_dialog_cancel))
                    }
                    // Passes the selected key, which may equal currentType; the caller then writes
                    // it anyway.
                    Button(onClick = { onApply(selected) }) {
                        Text(stringResource(R.string.card_stgs_edit_dialog_ok))
                    }
                }
            }
        }
    }
}


/**
 * Reports a trimmed, non-blank name through onConfirm from either the button or the keyboard's
 * Done action. The caller closes the dialog, because neither path hides it here.
 */
@Composable
fun EditCardDialog(
    currentName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Seeded once from currentName. Because the dialog is removed when it closes, each new opening
    // starts from the caller's current name.
    var localName by remember { mutableStateOf(currentName) }
    // The focus request sits in a LaunchedEffect inside the text slot, so it runs after the field
    // has been composed and the requester is attached to it.
    val focus = remember { FocusRequester() }

    // Both confirm paths apply the same trimmed check. For example, "  Home  " is confirmed as
    // "Home", and a name of only spaces leaves the button disabled and Done ignored.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(localName.trim()) }, enabled = localName.trim().isNotBlank()) {
                Text(stringResource(R.string.card_stgs_edit_dialog_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant)) {
                Text(stringResource(R.string.card_stgs_edit_dialog_cancel))
            }
        },
        title = { Text("Название карты") },
        text = {
            OutlinedTextField(
                value = localName,
                onValueChange = { if (it.length <= 40) localName = it },
                singleLine = true,
                label = { Text(stringResource(R.string.card_stgs_edit_dialog_textfield)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (localName.trim().isNotBlank()) onConfirm(localName.trim()) }),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().focusRequester(focus)
            )
            LaunchedEffect(Unit) { focus.requestFocus() }
        }
    )
}

/**
 * Shown after the notification permission is refused; its single button and outside taps both only
 * call onDismiss.
 */
@Composable
fun NotificationWarningDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Закрыть")
            }
        },
        title = { Text("Уведомления отключены") },
        text = { Text("Разрешите уведомления для приложения в настройках системы.") }
    )
}



/**
 * Strips all whitespace, then groups the digits by four. For example, "1234 5678 9012" becomes
 * "123456789012" and is shown as "1234 5678 9012", and a 10-character number becomes "1234 5678
 * 90", with a shorter last group.
 */
private fun formatCardNumberSpaced(num: String): String = num.replace("\\s".toRegex(), "").chunked(4).joinToString(" ")
