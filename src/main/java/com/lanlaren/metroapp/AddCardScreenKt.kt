package com.lanlaren.metroapp

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AddCardScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The screen must be hosted directly by an Activity. The cast throws if LocalContext is any
    // other Context.
    val activity = context as Activity
    val nfcAdapter = NfcAdapter.getDefaultAdapter(context)

    // Only the starting value. The polling loop below keeps this current after the first
    // composition.
    val isNfcAvailable = remember {
        mutableStateOf(
            nfcAdapter != null
        )
    }
    val isNfcEnabled = remember {
        mutableStateOf(
            nfcAdapter?.isEnabled ?: false
        )
    }

    val auth = Firebase.auth
    val user = auth.currentUser
    // Read from currentUser on each recomposition, not observed. A sign-in that happens while this
    // screen is shown appears only after something else recomposes it.
    val isAuthorized = user != null
    val cardNumber = remember { mutableStateOf("") }
    val nfcState = NfcReaderWithKeys.nfcState.collectAsState()

    val scope = rememberCoroutineScope()
    val isChecking = remember { mutableStateOf(false) }
    val showManualConfirm = remember { mutableStateOf(false) }
    val showCardExistsDialog = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    // Stage 1 is number entry. Any other value renders the style and name step, and the code only
    // ever sets it back to 1.
    val stage = remember { mutableIntStateOf(1) }
    val isNfcLoading = remember { mutableStateOf(false) }
    val nfcLoadingProgress = remember { mutableFloatStateOf(0f) }
    // Holds the number accepted on stage 1, kept apart from cardNumber, which the field can still
    // change.
    val confirmedCardNumber = remember { mutableStateOf("") }
    val confirmedNfcInfo = remember { mutableStateOf<NfcTagInfo?>(null) }
    // Style key used for the default selection. It must match the key that CardStylePreview and
    // the style dialog use.
    val selectedCardType = remember { mutableStateOf("standart") }
    val checkedCardCategory = remember { mutableStateOf<String?>(null) }
    val showCardTypeDialog = remember { mutableStateOf(false) }
    val cardName = remember { mutableStateOf("") }

    val isNfcAvailableState = isNfcAvailable
    val isNfcEnabledState = isNfcEnabled

    val stage_state = stage
    // Back is intercepted only on stage 2, where it returns to stage 1 and keeps the entered
    // number. On stage 1 back falls through to the default handling.
    val isStageBackHandled = stage_state.intValue == 2
    BackHandler(enabled = isStageBackHandled) {
        stage_state.intValue = 1
    }

    // Poll NFC availability/enabled state periodically
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is composed and is cancelled with it. Toggling NFC in
        // system settings shows up here within about 500 ms, with no broadcast receiver.
        while (true) {
            isNfcAvailableState.value = NfcAdapter.getDefaultAdapter(context) != null
            isNfcEnabledState.value = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
            delay(500)
        }
    }

    // Keyed on the enabled flag, so onDispose runs both when NFC is toggled and when the screen
    // leaves composition. The reader is switched off for this activity in either case, and nothing
    // in this effect switches it back on.
    DisposableEffect(isNfcEnabledState.value) {
        onDispose {
            NfcReaderWithKeys.disableForActivity(activity)
        }
    }

    val nfcInfo = nfcState.value
    // Keyed on the emitted tag info, so each new value restarts this effect and cancels any
    // animation still running from the previous one.
    LaunchedEffect(nfcInfo) {
        val currentNfcInfo = nfcState.value
        if (currentNfcInfo != null) {
            val card = currentNfcInfo.discoveredCardNumber
            // A tag fills the number only on stage 1, only into an empty field, and only for a
            // transport card. A number the user typed is never overwritten, and once filled, later
            // taps are ignored until the field is cleared.
            if (card != null && stage_state.intValue == 1 && cardNumber.value.isEmpty() && currentNfcInfo.isTransportCard) {
                isNfcLoading.value = true
                nfcLoadingProgress.floatValue = 0f
                // Progress rises by 0.016 every 16 ms, so about 62 ticks (roughly one second)
                // bring it to 0.992. The loop stops once it is within 0.01 of 1, because float
                // accumulation may never hit 1 exactly.
                val animationJob = launch {
                    while (true) {
                        delay(16)
                        val oldValue = nfcLoadingProgress.floatValue
                        val newValue = oldValue + 0.016f
                        // Keeps the drawn progress from overshooting 1 if the step lands past it.
                        val clampedValue = minOf(1f, newValue)
                        nfcLoadingProgress.floatValue = clampedValue
                        if (1f - nfcLoadingProgress.floatValue < 0.01f) {
                            break
                        }
                    }
                }
                // Joining holds back the card number until the animation finishes. The field stays
                // empty, and Continue stays disabled, while the loading card is shown.
                animationJob.join()
                isNfcLoading.value = false
                cardNumber.value = card
            }
        }
    }

    Surface(modifier = modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (!isAuthorized) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_no_login),
                                contentDescription = null,
                                modifier = Modifier.size(72.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = stringResource(id = R.string.sign_in_to_add_card),
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.titleMedium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(32.dp))
                    // This button only calls onClose. Signing in itself happens elsewhere.
                    Button(
                        onClick = { onClose() },
                        modifier = Modifier.fillMaxWidth(0.6f),
                        shape = RoundedCornerShape(24.dp)
                    ) {
                        Text(stringResource(id = R.string.login))
                    }
                }
            } else {
                if (stage_state.intValue == 1) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        if (!isNfcAvailableState.value) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_nonfc),
                                contentDescription = null,
                                modifier = Modifier.size(96.dp),
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.error)
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = stringResource(id = R.string.nfc_not_supported),
                                style = MaterialTheme.typography.bodyLarge
                            )
                        } else {
                            if (!isNfcEnabledState.value) {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_nonfc),
                                    contentDescription = stringResource(id = R.string.nfc_disabled),
                                    modifier = Modifier.size(96.dp),
                                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.error)
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                // NEW_TASK lets the settings screen start regardless of the
                                // caller's task. On return, the polling loop picks up the new
                                // enabled state.
                                Button(onClick = {
                                    val intent = Intent(Settings.ACTION_NFC_SETTINGS)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    (context as Activity).startActivity(intent)
                                }) { Text(stringResource(id = R.string.open_nfc_settings)) }
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = stringResource(id = R.string.or_word),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            } else {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_nfc),
                                    contentDescription = null,
                                    modifier = Modifier.size(96.dp),
                                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text = stringResource(id = R.string.nfc_tap_card_to_back),
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    text = stringResource(id = R.string.or_word),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))
                        // Card numbers are either 19 or 26 digits long
                        val isValidLength = cardNumber.value.length == 19 || cardNumber.value.length == 26
                        // An empty field shows no error. Only a non-empty number of the wrong
                        // length does.
                        val isCardNumberError = cardNumber.value.isNotEmpty() && !isValidLength
                        OutlinedTextField(
                            value = cardNumber.value,
                            onValueChange = { new ->
                                val newDigitsOnly = new.filter { it.isDigit() }
                                cardNumber.value = newDigitsOnly
                            },
                            modifier = Modifier.fillMaxWidth(0.8f),
                            enabled = !isChecking.value,
                            placeholder = { Text(stringResource(id = R.string.card_number)) },
                            isError = isCardNumberError,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                        if (isCardNumberError) {
                            Text(
                                text = stringResource(id = R.string.invalid_card_number),
                                modifier = Modifier.padding(top = 6.dp),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(modifier = Modifier.height(12.dp))

                        // Needs a tag to have been read. A null state means no tag yet, not a
                        // non-transport card.
                        val isNotTransportCard = nfcState.value != null && nfcState.value?.isTransportCard == false
                        val showPreview = nfcState.value?.isTransportCard == true ||
                            listOf(19, 26).contains(cardNumber.value.length)
                        // The warning is hidden as soon as anything is typed, even though the last
                        // tag read was not a transport card.
                        val showNotTransportWarning = isNotTransportCard && cardNumber.value.isEmpty()
                        if (showPreview || showNotTransportWarning || isNfcLoading.value) {
                            if (showNotTransportWarning) {
                                Surface(
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                    shape = RoundedCornerShape(12.dp),
                                    color = MaterialTheme.colorScheme.errorContainer,
                                    tonalElevation = 0.dp,
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                                ) {
                                    Text(
                                        text = stringResource(id = R.string.not_transport_card),
                                        modifier = Modifier.padding(12.dp),
                                        color = MaterialTheme.colorScheme.onErrorContainer
                                    )
                                }
                                Spacer(modifier = Modifier.height(12.dp))
                            }
                            // The loading animation takes precedence over the preview. Both are
                            // never shown together.
                            if (isNfcLoading.value) {
                                NfcCardLoadingAnimation(
                                    progress = nfcLoadingProgress.floatValue,
                                    modifier = Modifier.width(280.dp).aspectRatio(1.62f)
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                            } else if (showPreview) {
                                // Stage 1 always previews the "standart" style, whatever is
                                // selected in selectedCardType.
                                CardStylePreview(
                                    style = "standart",
                                    modifier = Modifier.width(280.dp).aspectRatio(1.62f)
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                            }
                        }

                        // Continue is allowed with a valid typed length or with a number read from
                        // a tag, even if the field currently holds an invalid length. It is
                        // blocked while a check or the loading animation is in progress.
                        val canContinue = (isValidLength || nfcState.value?.discoveredCardNumber != null) &&
                            !isChecking.value && !isNfcLoading.value
                        Button(
                            onClick = {
                                AddCardScreenOnContinue(context, scope, isChecking, nfcState, cardNumber, isAuthorized, user, showCardExistsDialog, checkedCardCategory, confirmedCardNumber, confirmedNfcInfo, selectedCardType, stage)
                            },
                            modifier = Modifier
                                .fillMaxWidth(0.8f)
                                .height(52.dp),
                            enabled = canContinue,
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            if (isChecking.value) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            } else {
                                Text(stringResource(id = R.string.next))
                            }
                        }
                    }
                } else {
                    // The 96 dp bottom padding lets the scrolled content clear the Cancel button,
                    // which is drawn over the bottom of the same Box.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.Center)
                            .verticalScroll(rememberScrollState())
                            .padding(top = 24.dp, bottom = 96.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = stringResource(id = R.string.add_card_choose_style),
                            modifier = Modifier.fillMaxWidth(0.8f),
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // When a category is known, the choice is limited to the styles returned
                        // by CardStyles.forPodorozhnik, and nothing is shown if that returns null.
                        // Otherwise any style can be picked through the dialog.
                        if (checkedCardCategory.value != null) {
                            val category = checkedCardCategory.value
                            val styles = category?.let { CardStyles.forPodorozhnik(it) }
                            styles?.let {
                                CardStylePager(
                                    availableStyles = it,
                                    selectedStyle = selectedCardType.value,
                                    onStyleSelected = { style -> selectedCardType.value = style }
                                )
                            }
                        } else {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth(0.8f)
                                    .height(62.dp),
                                shape = RoundedCornerShape(12.dp),
                                color = MaterialTheme.colorScheme.surface,
                                tonalElevation = 0.dp,
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clickable { showCardTypeDialog.value = true }
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(text = stringResource(id = R.string.card_style))
                                }
                            }
                            Spacer(modifier = Modifier.height(12.dp))
                            CardStylePreview(
                                style = selectedCardType.value,
                                modifier = Modifier.width(280.dp).aspectRatio(1.62f)
                            )
                        }
                        Spacer(modifier = Modifier.height(20.dp))
                        OutlinedTextField(
                            value = cardName.value,
                            onValueChange = { new ->
                                if (new.length <= 40) {
                                    cardName.value = new
                                }
                            },
                            modifier = Modifier.fillMaxWidth(0.8f),
                            enabled = !isSaving.value,
                            placeholder = { Text(stringResource(id = R.string.card_name)) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Button(
                            onClick = {
                                AddCardScreenOnSave(context, isSaving, cardName, confirmedNfcInfo, selectedCardType, checkedCardCategory, onClose, stage, cardNumber, confirmedCardNumber, showManualConfirm)
                            },
                            modifier = Modifier
                                .fillMaxWidth(0.8f)
                                .height(52.dp),
                            enabled = !isSaving.value,
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            if (isSaving.value) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            } else {
                                Text(text = stringResource(id = R.string.add))
                            }
                        }
                    }
                }
            }

            // Cancel clears the entered number, chosen style, name, category and confirmed values
            // before closing, so reopening starts from stage 1.
            if (isAuthorized) {
                Button(
                    onClick = {
                        AddCardScreenResetAll(stage, cardNumber, selectedCardType, cardName, checkedCardCategory, confirmedCardNumber, confirmedNfcInfo)
                        onClose()
                    },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp)
                        .fillMaxWidth(0.3f),
                    shape = RoundedCornerShape(24.dp)
                ) {
                    Text(text = stringResource(id = R.string.cancel))
                }
            }

            // Confirming here runs the same save routine as the Add button, with the same state
            // holders.
            if (showManualConfirm.value) {
                AlertDialog(
                    onDismissRequest = { showManualConfirm.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            AddCardScreenOnSave(context, isSaving, cardName, confirmedNfcInfo, selectedCardType, checkedCardCategory, onClose, stage, cardNumber, confirmedCardNumber, showManualConfirm)
                        }) { Text(text = stringResource(id = R.string.add)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { showManualConfirm.value = false }) {
                            Text(text = stringResource(id = R.string.cancel))
                        }
                    },
                    title = { Text(text = stringResource(id = R.string.manual_confirm_title)) },
                    text = { Text(text = stringResource(id = R.string.manual_confirm_text)) }
                )
            }

            if (showCardExistsDialog.value) {
                AlertDialog(
                    onDismissRequest = { showCardExistsDialog.value = false },
                    confirmButton = {
                        TextButton(onClick = { showCardExistsDialog.value = false }) {
                            Text(text = stringResource(id = android.R.string.ok))
                        }
                    },
                    title = { Text(text = stringResource(id = R.string.card_exists_title)) },
                    text = { Text(text = stringResource(id = R.string.card_exists_text)) }
                )
            }

            if (showCardTypeDialog.value) {
                CardTypeSelectionDialog(
                    currentCardType = selectedCardType.value,
                    onDismiss = { showCardTypeDialog.value = false },
                    onCardTypeSelected = { newType ->
                        showCardTypeDialog.value = false
                        selectedCardType.value = newType
                    },
                    title = stringResource(id = R.string.card_style)
                )
            }
        }
    }
}

private const val DEFAULT_CARD_NAME = "Транспортная карта"
