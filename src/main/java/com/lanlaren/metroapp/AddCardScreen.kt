/*
 * Runs the two-stage flow that adds a transit card to the signed-in user's Firestore card list.
 * Stage 1 takes a card number from the NFC reader's state flow or from a digits-only field. The
 * reader is started and stopped as the device's NFC switch changes. onContinue rejects numbers
 * already stored, runs a timed Podorozhnik lookup and moves the screen to stage 2, where a style
 * and name are chosen. onSave writes the scanned tag's data through saveCardFromNfc; when nothing
 * was scanned, it opens a confirmation dialog that saves the number alone. The cancel button and a
 * successful NFC save both go through resetAll, which returns every remembered value to its
 * stage-1 start.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.nfc.NfcAdapter
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Each of these helpers reads or writes one Compose state holder, so a write made from a coroutine
 * or a Firestore callback recomposes the screen that remembered the holder.
 */
private fun isDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isChecking(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setChecking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCardNumber(state: MutableState<String>): String {
    return state.value
}

private fun isNfcReady(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNfcReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isShowCardExistsDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowCardExistsDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setConfirmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProgress(state: MutableFloatState): Float {
    return state.floatValue
}

private fun readStage(state: MutableIntState): Int {
    return state.intValue
}

private fun isContinuing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setContinuing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCheckedPodorozhnik(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

private fun readConfirmedNumber(state: MutableState<String>): String {
    return state.value
}

private fun readConfirmedNfcInfo(state: MutableState<NfcTagInfo?>): NfcTagInfo? {
    return state.value
}

private fun readSelectedCardType(state: MutableState<String>): String {
    return state.value
}

private fun isAuthorized(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAuthorized(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCardInput(state: MutableState<String>): String {
    return state.value
}

private fun readNfcInfo(state: State<NfcTagInfo?>): NfcTagInfo? {
    return state.value
}

private fun setStage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setNumber(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedCardType(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCardInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCheckedPodorozhnik(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun setConfirmedNumber(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setConfirmedNfcInfo(state: MutableState<NfcTagInfo?>, value: NfcTagInfo?) {
    state.value = value
}

/**
 * Returns every value that onContinue and the stage-2 form set to its starting point, then clears
 * the NFC reader's shared state. It does not touch isChecking, isSaving or any dialog flag. The
 * cancel button calls it before onClose, and a successful NFC save calls it as clearUi before
 * onDone.
 */
internal fun resetAll(
    stage: MutableIntState,
    cardNumber: MutableState<String>,
    selectedCardType: MutableState<String>,
    cardName: MutableState<String>,
    checkedPodorozhnik: MutableState<Boolean?>,
    confirmedNumber: MutableState<String>,
    confirmedNfcInfo: MutableState<NfcTagInfo?>
) {
    setStage(stage, 1)
    setNumber(cardNumber, "")
    setSelectedCardType(selectedCardType, "standart")
    setCardInput(cardName, "")
    setCheckedPodorozhnik(checkedPodorozhnik, null)
    setConfirmedNumber(confirmedNumber, "")
    setConfirmedNfcInfo(confirmedNfcInfo, null)
    NfcReaderWithKeys.clearState()
}

private fun onDisposeEffect(
    isNfcEnabled: Boolean,
    activity: Activity,
    dialogShown: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    if (isDialogShown(dialogShown) && isChecking(checking) && isNfcEnabled) {
        NfcReaderWithKeys.start(activity)
    }
    return disposableEffectScope.onDispose {
        NfcReaderWithKeys.stop(activity)
    }
}

/**
 * Returns true only when the current user's cards subcollection holds a document whose fullNumber
 * equals number exactly. It answers false without querying when isAuthorized is false or there is
 * no current user. It also answers false when the query throws, so a failed query is handled the
 * same as finding no match. Example: if a card was saved earlier with the same 19-digit
 * fullNumber, the snapshot is non-empty and onContinue opens the card-exists dialog instead of
 * moving to stage 2.
 */
private suspend fun checkCardExists(
    isAuthorized: Boolean,
    currentUser: FirebaseUser?,
    number: String
): Boolean {
    if (!isAuthorized) return false
    val uid = currentUser?.uid ?: return false
    val firestore = Firebase.firestore
    return try {
        val snap = firestore
            .collection("users")
            .document(uid)
            .collection("cards")
            .whereEqualTo("fullNumber", number)
            .get()
            .await()
        snap.isEmpty.not()
    } catch (e: Exception) {
        false
    }
}

/**
 * Validates the stage-1 number, checks for a duplicate, then prepares and opens stage 2. The
 * screen passes its isChecking flag as isContinuing. That flag blocks a second run, and while it
 * is set the number field and the Continue button are disabled. All state writes go through the
 * holders passed in, so their effects show up on the next recomposition.
 */
private fun onContinue(
    context: Context,
    scope: CoroutineScope,
    isContinuing: MutableState<Boolean>,
    nfcState: State<NfcTagInfo?>,
    cardNumber: MutableState<String>,
    isAuthorized: Boolean,
    currentUser: FirebaseUser?,
    showCardExistsDialog: MutableState<Boolean>,
    checkedPodorozhnik: MutableState<Boolean?>,
    confirmedNumber: MutableState<String>,
    confirmedNfcInfo: MutableState<NfcTagInfo?>,
    selectedCardType: MutableState<String>,
    stage: MutableIntState
) {
    // A tap that arrives while an earlier check is still running returns silently. The flag is set
    // only after validation, so a rejected number never leaves it stuck at true.
    if (isContinuing(isContinuing)) return
    // A tag counts only if it carries a decoded number. A tag without one is treated as no tag, so
    // the typed text is used instead and has to pass the length check below.
    val nfcInfo = readNfcInfo(nfcState)?.takeIf { it.discoveredCardNumber != null }
    val finalNumber = nfcInfo?.discoveredCardNumber ?: readCardNumber(cardNumber)

    // A manually entered number must be 19 or 26 characters long
    if (nfcInfo == null && finalNumber.length != 19 && finalNumber.length != 26) {
        // Example: 18 typed digits and no usable tag fail both length comparisons, so a toast is
        // shown and no coroutine starts. A tag's number of any length skips this check.
        Toast.makeText(context, context.getString(R.string.enter_valid_card_number), Toast.LENGTH_SHORT).show()
        return
    }

    // The flag is set before launching, so the button and field are disabled at once, before the
    // first Firestore round trip.
    setContinuing(isContinuing, true)
    scope.launch {
        try {
            // The duplicate check runs first. On a match the screen stays on stage 1 and none of
            // the confirmed values are written.
            if (checkCardExists(isAuthorized, currentUser, finalNumber)) {
                setShowCardExistsDialog(showCardExistsDialog, true)
            } else {
                // The lookup is bounded to 8000 ms. On timeout, withTimeoutOrNull returns null, so
                // checkedPodorozhnik ends up null and stage 2 shows the single style picker
                // instead of the pager.
                val podorozhnikResult = withTimeoutOrNull(8000) {
                    checkPodorozhnikNumber(finalNumber)
                }
                setCheckedPodorozhnik(checkedPodorozhnik, podorozhnikResult?.toFieldValue())
                // The number and the tag are copied into the confirmed holders. Stage 2 and the
                // save step then use exactly the values checked here, even if the reader's state
                // changes afterwards.
                setConfirmedNumber(confirmedNumber, finalNumber)
                setConfirmedNfcInfo(confirmedNfcInfo, nfcInfo)
                // The initial style is the first entry of the list for the Podorozhnik result, or
                // "standart" when there is no result. Because of this the pager starts on its
                // first page with that style already selected.
                val newStyleList = readCheckedPodorozhnik(checkedPodorozhnik)?.let { CardStyles.forPodorozhnik(it) } ?: listOf("standart")
                setSelectedCardType(selectedCardType, newStyleList.first())
                // The stage changes last, so stage 2 first composes with the confirmed values and
                // the style already in place.
                setStage(stage, 2)
            }
        } finally {
            // This runs on success, on exception and on cancellation, for example when
            // rememberCoroutineScope is cancelled because the screen leaves composition, so the
            // button is never left disabled.
            setContinuing(isContinuing, false)
        }
    }
}

/**
 * Owns all remembered state for both stages and passes the holders to the top-level functions in
 * this document, whose writes then recompose it. Without a signed-in user it shows only a sign-in
 * prompt. Otherwise it draws stage 1 or stage 2, with the cancel button and three dialogs layered
 * in the same Box. The cast of LocalContext to Activity below requires the screen to be hosted
 * directly by an Activity; any other context makes the cast throw.
 */
@Composable
fun AddCardScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val activity = context as Activity
    // The adapter is fetched on every composition but only seeds the two remembered flags the
    // first time. After that the polling effect below keeps those flags current.
    val nfcAdapter = NfcAdapter.getDefaultAdapter(context)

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
    val isAuthorized = user != null
    val cardNumber = remember { mutableStateOf("") }
    // Collects the reader's state flow. Each new tag info recomposes the screen and re-keys the
    // auto-fill effect below.
    val nfcState = NfcReaderWithKeys.nfcState.collectAsState()

    val scope = rememberCoroutineScope()
    // This is the flag that onContinue toggles as isContinuing. The number field, the Continue
    // button and its spinner all read it.
    val isChecking = remember { mutableStateOf(false) }
    // Set by onSave when no tag was confirmed. It opens the manual-number confirmation dialog.
    val showManualConfirm = remember { mutableStateOf(false) }
    val showCardExistsDialog = remember { mutableStateOf(false) }
    // Set and cleared through the setSaving callbacks of the save functions. It disables the name
    // field and the Add button while a write is running.
    val isSaving = remember { mutableStateOf(false) }
    val stage = remember { mutableIntStateOf(1) }
    // Driven only by the auto-fill effect. While it is true, the loading animation replaces the
    // preview and Continue is disabled.
    val isNfcLoading = remember { mutableStateOf(false) }
    val nfcLoadingProgress = remember { mutableFloatStateOf(0f) }
    val confirmedCardNumber = remember { mutableStateOf("") }
    val confirmedNfcInfo = remember { mutableStateOf<NfcTagInfo?>(null) }
    val selectedCardType = remember { mutableStateOf("standart") }
    // Null means no Podorozhnik result: none yet, a timeout, or a null result. In stage 2 this
    // value decides between the style pager and the single-style picker.
    val checkedPodorozhnik = remember { mutableStateOf<Boolean?>(null) }
    val showCardTypeDialog = remember { mutableStateOf(false) }
    val cardName = remember { mutableStateOf("") }

    // System back is taken over only in stage 2, and only to return to stage 1. The confirmed
    // values and the typed number are kept. In stage 1, back is left to the handlers outside this
    // screen.
    val isStageBackHandled = stage.intValue == 2
    BackHandler(enabled = isStageBackHandled) {
        stage.intValue = 1
    }

    // Poll NFC availability/enabled state periodically
    LaunchedEffect(Unit) {
        // Loops for as long as the screen is composed and is cancelled at the delay when it
        // leaves. A change made in system settings therefore appears within about 500 ms, and that
        // change re-keys the DisposableEffect below.
        while (true) {
            isNfcAvailable.value = NfcAdapter.getDefaultAdapter(context) != null
            isNfcEnabled.value = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
            delay(500)
        }
    }

    // Keyed on the enabled flag: the reader runs while NFC is on, and onDispose, both when NFC is
    // toggled and when the screen leaves composition, switches it off for this activity.
    DisposableEffect(isNfcEnabled.value) {
        // When the key changes, Compose runs the previous key's onDispose before this block. So
        // disableForActivity from the last state always comes before a new start.
        if (isNfcEnabled.value) NfcReaderWithKeys.start(activity)
        onDispose {
            NfcReaderWithKeys.disableForActivity(activity)
        }
    }

    val nfcInfo = nfcState.value
    // Keyed on the tag info, so a new scan cancels a running animation and starts it again.
    // Inside, nfcState.value is read again to act on the latest value.
    LaunchedEffect(nfcInfo) {
        val currentNfcInfo = nfcState.value
        if (currentNfcInfo != null) {
            val card = currentNfcInfo.discoveredCardNumber
            // The field is filled automatically only on stage 1, only while it is empty, and only
            // for a transport card with a decoded number. Once a number has been typed, later
            // scans no longer overwrite it.
            if (card != null && stage.intValue == 1 && cardNumber.value.isEmpty() && currentNfcInfo.isTransportCard) {
                isNfcLoading.value = true
                nfcLoadingProgress.floatValue = 0f
                // Progress rises by 0.016 every 16 ms. After 62 steps it is 0.992, which is within
                // the 0.01 tolerance, so the loop ends after about one second. The tolerance also
                // covers float sums that land just under 1.
                val animationJob = launch {
                    while (true) {
                        delay(16)
                        val oldValue = nfcLoadingProgress.floatValue
                        val newValue = oldValue + 0.016f
                        val clampedValue = minOf(1f, newValue)
                        nfcLoadingProgress.floatValue = clampedValue
                        if (1f - nfcLoadingProgress.floatValue < 0.01f) {
                            break
                        }
                    }
                }
                // The number is written only after the animation finishes. Until then the loading
                // view is shown and canContinue stays false.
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
                    // This button only calls onClose; it does not start any sign-in itself.
                    Button(
                        onClick = { onClose() },
                        modifier = Modifier.fillMaxWidth(0.6f),
                        shape = RoundedCornerShape(24.dp)
                    ) {
                        Text(stringResource(id = R.string.login))
                    }
                }
            } else {
                if (stage.intValue == 1) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Shows one of three states: no NFC adapter, an adapter that is switched
                        // off (with a settings button), or ready to scan. In every state the
                        // manual number field below stays available.
                        if (!isNfcAvailable.value) {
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
                            if (!isNfcEnabled.value) {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_nonfc),
                                    contentDescription = stringResource(id = R.string.nfc_disabled),
                                    modifier = Modifier.size(96.dp),
                                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.error)
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                // Opens the system NFC settings. When the user turns NFC on there,
                                // the polling effect switches this branch to the ready state
                                // within about 500 ms.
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
                        // The error appears only once something has been typed. Example: 20 digits
                        // shows the error, while 19 or 26 clears it.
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

                        // True only for a tag that was read and reports that it is not a transport
                        // card. The warning shows only while the field is empty, so typing a
                        // number hides it.
                        val isNotTransportCard = nfcState.value != null && nfcState.value?.isTransportCard == false
                        // The preview appears after a transport-card scan or for any typed number
                        // of valid length. At this stage it always draws the "standart" image; the
                        // chosen style is shown only in stage 2.
                        val showPreview = nfcState.value?.isTransportCard == true ||
                            listOf(19, 26).contains(cardNumber.value.length)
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
                            // While the auto-fill animation runs, it takes the place of the
                            // preview, so the two are never drawn together.
                            if (isNfcLoading.value) {
                                NfcCardLoadingAnimation(
                                    progress = nfcLoadingProgress.floatValue,
                                    modifier = Modifier.width(280.dp).aspectRatio(1.62f)
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                            } else if (showPreview) {
                                CardStylePreview(
                                    cardType = "standart",
                                    modifier = Modifier.width(280.dp).aspectRatio(1.62f)
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                            }
                        }

                        // Continue needs either a valid typed length or a tag with a decoded
                        // number, and no check or loading in progress. onContinue still repeats
                        // its own length and in-flight checks.
                        val canContinue = (isValidLength || nfcState.value?.discoveredCardNumber != null) &&
                            !isChecking.value && !isNfcLoading.value
                        Button(
                            onClick = {
                                onContinue(context, scope, isChecking, nfcState, cardNumber, isAuthorized, user, showCardExistsDialog, checkedPodorozhnik, confirmedCardNumber, confirmedNfcInfo, selectedCardType, stage)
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
                    // The 96 dp bottom padding leaves room below the Add button for the cancel
                    // button, which is drawn at the bottom of the same Box.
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
                        // With a Podorozhnik result, the pager offers that result's styles and
                        // writes the centred page's style into selectedCardType. Without one, a
                        // tappable row opens CardTypeSelectionDialog and a single preview shows
                        // the chosen style.
                        if (checkedPodorozhnik.value != null) {
                            val category = checkedPodorozhnik.value
                            val styles = category?.let { CardStyles.forPodorozhnik(it) }
                            styles?.let {
                                CardStylePager(
                                    styles = it,
                                    selectedStyle = selectedCardType.value,
                                    onSelected = { style -> selectedCardType.value = style }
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
                                cardType = selectedCardType.value,
                                modifier = Modifier.width(280.dp).aspectRatio(1.62f)
                            )
                        }
                        Spacer(modifier = Modifier.height(20.dp))
                        // The name field shares the isSaving lock with the Add button, so the name
                        // cannot change while a save is writing it.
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
                        // Passes the confirmed tag holder, not the live reader state, so the data
                        // saved is the tag that onContinue accepted.
                        Button(
                            onClick = {
                                onSave(context, isSaving, cardName, confirmedNfcInfo, selectedCardType, checkedPodorozhnik, onClose, stage, cardNumber, confirmedCardNumber, showManualConfirm)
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

            // Cancel also clears the reader's shared state through resetAll, so a tag read on this
            // visit does not carry over to the next one.
            if (isAuthorized) {
                Button(
                    onClick = {
                        resetAll(stage, cardNumber, selectedCardType, cardName, checkedPodorozhnik, confirmedCardNumber, confirmedNfcInfo)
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

            // Shown by the Add button when no card was read by NFC: confirming saves the typed
            // number alone.
            if (showManualConfirm.value) {
                // The confirm button builds an AddCardScreenManualButton from the confirmed
                // number, the chosen style, the name and the state holders, then calls its
                // onClick. Dismissing only hides the dialog and leaves stage 2 as it was.
                AlertDialog(
                    onDismissRequest = { showManualConfirm.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            AddCardScreenManualButton(context, onClose, showManualConfirm, confirmedCardNumber, selectedCardType, cardName, checkedPodorozhnik, isSaving, stage, cardNumber, confirmedNfcInfo).onClick()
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

            // Opened by onContinue when the number is already stored. OK only hides the dialog,
            // leaving the screen on stage 1 with the number still in the field.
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

            // Applying a type closes the dialog and writes the type straight into
            // selectedCardType, which the stage-2 preview reads.
            if (showCardTypeDialog.value) {
                CardTypeSelectionDialog(
                    currentType = selectedCardType.value,
                    onDismiss = { showCardTypeDialog.value = false },
                    onApply = { newType ->
                        showCardTypeDialog.value = false
                        selectedCardType.value = newType
                    },
                    title = stringResource(id = R.string.card_style)
                )
            }
        }
    }
}

/**
 * Stored as the card name when the name the user entered is blank after trimming.
 */
private const val DEFAULT_CARD_NAME = "Транспортная карта"

/**
 * Chooses the save path by whether onContinue confirmed a tag. With a confirmed tag, it saves the
 * tag's data directly. Otherwise it only opens the manual-number dialog. Taps are ignored while
 * isSaving is true. saveCardFromNfc sets and clears that flag through setSaving, and on success
 * resets the screen through resetAll before calling onDone.
 */
private fun onSave(
    context: Context,
    isSaving: MutableState<Boolean>,
    cardName: MutableState<String>,
    nfcInfo: MutableState<NfcTagInfo?>,
    cardType: MutableState<String>,
    podorozhnik: MutableState<Boolean?>,
    onDone: () -> Unit,
    stage: MutableIntState,
    cardNumber: MutableState<String>,
    confirmedNumber: MutableState<String>,
    showManualConfirm: MutableState<Boolean>,
) {
    if (isSaving.value) return

    // Пустое название заменяем названием по умолчанию
    val name = cardName.value.trim().ifBlank { DEFAULT_CARD_NAME }

    val info = nfcInfo.value
    if (info != null) {
        // nfcInfo here is the confirmed holder, so clearUi passes it as resetAll's
        // confirmedNfcInfo argument, and it is cleared along with the rest.
        saveCardFromNfc(
            context,
            info,
            cardType.value,
            name,
            podorozhnik.value,
            onDone = { onDone() },
            setSaving = { isSaving.value = it },
            clearUi = { resetAll(stage, cardNumber, cardType, cardName, podorozhnik, confirmedNumber, nfcInfo) }
        )
        return
    }

    // Reached only when no tag was scanned: the typed number is saved once the user confirms it
    // in the manual-number dialog.
    showManualConfirm.value = true
}

/**
 * Resolves the style name to a drawable by name through drawableIdByName and draws it cropped to
 * fill the box. The graphics layer clips the image to the same 26 dp rounded shape that the border
 * uses, so image corners never extend past the outline.
 */
@Composable
private fun CardStylePreview(cardType: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val res = context.resources
    val pkg = context.packageName

    // Если ресурс не найден, используем стандартный дизайн
    val resId = drawableIdByName(cardType, res, pkg).takeIf { it != 0 } ?: R.drawable.standart

    Box(
        modifier = modifier
            .graphicsLayer {
                shape = RoundedCornerShape(26.dp)
                clip = true
            }
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(26.dp))
    ) {
        Image(
            painter = painterResource(id = resId),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

// Lays the card styles out in a horizontal pager and reports the style of the current page.
@Composable
private fun CardStylePager(styles: List<String>, selectedStyle: String, onSelected: (String) -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val maxWidth = LocalConfiguration.current.screenWidthDp.dp
    val pageWidth = 260.dp
    // This padding centres one page on the screen. Example: on a 360 dp screen it is (360 − 260) /
    // 2 = 50 dp on each side. On a screen narrower than 260 dp it is held at 0.
    val contentPadding = ((maxWidth - pageWidth) / 2).coerceAtLeast(0.dp)
    // Lets the long-running collector below call the latest onSelected without restarting when the
    // caller passes a new lambda.
    val currentOnSelected = rememberUpdatedState(onSelected)
    // Starts on the page of the selected style. If that style is not in the list, indexOf gives
    // −1, which is raised to page 0.
    val pagerState = rememberPagerState(initialPage = styles.indexOf(selectedStyle).coerceAtLeast(0)) { styles.size }
    LaunchedEffect(pagerState, styles) {
        // snapshotFlow emits the initial page and then every change of page, so selectedCardType
        // follows swipes and taps. getOrNull skips any index outside styles.
        snapshotFlow { pagerState.currentPage }.collect { styles.getOrNull(it)?.let(currentOnSelected.value) }
    }
    // The pager height is the page height at the 1.62 card ratio plus 8% for the enlarged centre
    // card. Example: 260 / 1.62 ≈ 160.5 dp, and 160.5 × 1.08 ≈ 173.3 dp.
    HorizontalPager(state = pagerState, modifier = modifier.fillMaxWidth().height(pageWidth / 1.62f * 1.08f), contentPadding = PaddingValues(horizontal = contentPadding), pageSize = PageSize.Fixed(pageWidth), pageSpacing = 16.dp) { page ->
        val scale = 1f + (1f - abs(pagerState.currentPage - page + pagerState.currentPageOffsetFraction).coerceIn(0f, 1f)) * 0.08f
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val style = styles[page]
            // Remembered per page, so the click lambda is not rebuilt on each recomposition.
            // Tapping a side card scrolls it to the centre, and the page flow above then selects
            // it.
            val onClick: () -> Unit = remember(scope, pagerState, page) { { scope.launch { pagerState.animateScrollToPage(page) } } }
            // Multiplying by 0.92 keeps the centred card just under its 260 dp slot (1.08 × 0.92 ≈
            // 0.994) and draws side cards at 0.92.
            CardStylePreview(style, Modifier.width(pageWidth).aspectRatio(1.62f).scale(scale * 0.92f).clickable(onClick = onClick))
        }
    }
}

// Draws the NFC card loading animation: a rounded box holding a progress fill
// and a line of "do not remove card" text that is clipped to the same progress.
@Composable
fun NfcCardLoadingAnimation(progress: Float, modifier: Modifier = Modifier) {
    val backgroundColor = MaterialTheme.colorScheme.surface
    val fillColor       = MaterialTheme.colorScheme.secondaryContainer
    val filledTextColor = MaterialTheme.colorScheme.onSecondaryContainer
    val textBaseColor   = MaterialTheme.colorScheme.onSurface
    val outlineColor    = MaterialTheme.colorScheme.outline

    val clipShape = RoundedCornerShape(26.dp)

    Box(
        modifier = modifier
            .graphicsLayer { shape = clipShape; clip = true }
            .border(1.dp, outlineColor, clipShape)
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // Прогресс-заливка
        Canvas(modifier = Modifier.fillMaxSize()) {
            // progress is expected to lie between 0 and 1. The fill width is that fraction of the
            // box; for example, 0.5 on a 280 dp box fills 140 dp from the left edge.
            drawRect(
                color = fillColor,
                size = Size(width = size.width * progress, height = size.height)
            )
        }

        val text = stringResource(R.string.do_not_remove_card)

        // Текст, инвертированный по завершению заливки
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The framework Paint is used because the text is drawn on the native canvas. Its
            // textSize of 48 is in pixels, so it is not scaled by screen density or font settings.
            val textPaint = Paint().apply {
                textSize  = 48f
                typeface  = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }

            val textWidth = textPaint.measureText(text)
            val ascent    = textPaint.fontMetrics.ascent
            val descent   = textPaint.fontMetrics.descent
            val xPos      = size.width / 2f
            // Centres the glyphs vertically. Ascent is negative, so this moves the baseline down
            // by half of (−ascent − descent). Example: ascent −44 and descent 12 on a 200 px tall
            // box give 100 + 22 − 6 = 116.
            val yPos      = size.height / 2f - ascent / 2 - descent / 2

            drawIntoCanvas { canvas ->
                canvas.nativeCanvas.apply {
                    // Текст над не пройденной частью прогресса
                    save()
                    // Both draws split the box at the same x, the edge of the fill. Each part of
                    // the text is painted once: in the base colour to the right of the edge, and
                    // in the filled colour to the left. save and restore keep each clip from
                    // affecting the other draw.
                    clipRect(size.width * progress, 0f, size.width, size.height)
                    textPaint.color = textBaseColor.toArgb()
                    drawText(text, xPos, yPos, textPaint)
                    restore()

                    // Передний текст (пройденная часть прогресса)
                    save()
                    // At progress 1 this clip covers the whole box and the first clip is empty, so
                    // all of the text shows in the filled colour.
                    clipRect(0f, 0f, size.width * progress, size.height)
                    textPaint.color = filledTextColor.toArgb()
                    drawText(text, xPos, yPos, textPaint)
                    restore()
                }
            }
        }
    }
}

// ──────────────────────────────────────────────────────────────
//  Logic: saving card
// ──────────────────────────────────────────────────────────────

private fun parseRublesStringToKopecks(s: String?): Long {
    // Converts a ruble string to kopecks. It strips the ruble sign and all whitespace, turns a
    // decimal comma into a dot, then multiplies by 100 and rounds to the nearest kopeck. Example:
    // "1 234,56 ₽" becomes "1234.56", then 123456. Null, blank or unparsable input gives 0, so
    // callers see a missing amount and a zero amount the same way.
    if (s.isNullOrBlank()) return 0L
    val normalized = s.replace("₽", "").replace("\\s+".toRegex(), "").replace(",", ".")
    return try { (normalized.toDouble() * 100).roundToLong() } catch (e: Exception) { 0L }
}

/**
 * Writes one card document built from the scanned tag under users/{uid}/cards, in two asynchronous
 * Firestore steps. First it reads all existing cards to choose an orderIndex, then it sets the new
 * document. Every exit ends with setSaving(false): no user, either failure listener, or success
 * after clearUi and the reader reset. The listeners run after this function has returned, so the
 * caller sees only the saving flag and the closing callback.
 */
private fun saveCardFromNfc(
    ctx: Context,
    info: NfcTagInfo,
    cardType: String,
    cardName: String,
    podorozhnik: Boolean?,
    onDone: () -> Unit,
    setSaving: (Boolean) -> Unit,
    clearUi: () -> Unit
) {
    setSaving(true)

    val user    = Firebase.auth.currentUser
    if (user == null) {
        Toast.makeText(ctx, "Требуется авторизация", Toast.LENGTH_LONG).show()
        setSaving(false); return
    }
    val uid     = user.uid
    val db      = Firebase.firestore
    // The document id prefers the tag's uidHex. If that is blank, it uses the decoded number, and
    // if that is also null, a random UUID. Because set replaces an existing document, saving the
    // same tag again overwrites its earlier entry.
    val docId   = info.uidHex.ifBlank { info.discoveredCardNumber ?: UUID.randomUUID().toString() }
    // Missing Plantain data becomes 0 kopecks through the parser, never null. That keeps the zero
    // test below meaningful.
    val balance = parseRublesStringToKopecks(info.plantain?.balanceRubles)
    val lastTravelCostKopecks = parseRublesStringToKopecks(info.plantain?.lastPaymentValueRubles)
    val lastPaymentDate = info.plantain?.lastPaymentDateStr
    val lastTravelDate = info.plantain?.lastDateStr
    val lastTravelCostRaw = info.plantain?.lastTravelCostRubles
    val monthlyStart = info.plantain?.monthlyStartDate
    val monthlyEnd = info.plantain?.monthlyEndDate

    // Ищем первый свободный orderIndex для новой карты
    db.collection("users").document(uid).collection("cards")
        .get()
        .addOnSuccessListener { snap ->
            val nextIndex = snap.documents.mapNotNull { it.getLong("orderIndex")?.toInt() }
                .toSet().let { used -> var i = 0; while (used.contains(i)) i++; i }
            val doc = hashMapOf(
                "name"                  to cardName,
                "fullNumber"            to (info.discoveredCardNumber ?: info.cardNumber26 ?: info.cardNumber19),
                "suffix"                to info.cardCheckDigit,
                "balanceKopecks"        to balance,
                "lastPaymentDate"       to lastPaymentDate,
                "lastPaymentKopecks"    to lastTravelCostKopecks,
                "type"                  to cardType,
                "onGroundCount"         to (info.plantain?.onGroundTravelCount ?: 0),
                "subwayCount"           to (info.plantain?.subwayTravelCount ?: 0),
                "lastTravelDate"        to lastTravelDate,
                "lastTravelCost"        to lastTravelCostRaw,
                "createdAt"             to FieldValue.serverTimestamp(),
                "isManual"              to false,
                "notify"                to false,
                "orderIndex"            to nextIndex
            )
            // Для проездных добавляем даты действия только если баланс и последний платёж = 0
            if (balance == 0L && lastTravelCostKopecks == 0L) {
                // Example: a balance of "0,00" and no last payment both parse to 0, so these keys
                // are written even when the dates themselves are null.
                doc["monthlyStartDate"] = monthlyStart
                doc["monthlyEndDate"]   = monthlyEnd
            }
            // When the lookup gave no result, the podorozhnik key is left out of the document
            // entirely; it is not stored as null.
            if (podorozhnik != null) doc["podorozhnik"] = podorozhnik

            db.collection("users").document(uid).collection("cards").document(docId)
                .set(doc)
                .addOnSuccessListener {
                    // Only when there was no lookup result are the same document id and number
                    // handed to PodorozhnikSync.launchCheckAndStore.
                    if (podorozhnik == null) {
                        val num = info.discoveredCardNumber ?: info.cardNumber26 ?: info.cardNumber19
                        if (num != null) PodorozhnikSync.launchCheckAndStore(ctx, docId, num)
                    }
                    Toast.makeText(ctx, "Карта сохранена", Toast.LENGTH_SHORT).show()
                    // The screen state is reset and the saving flag cleared before onDone, so the
                    // form is already back at stage 1 if the screen stays composed.
                    clearUi(); NfcReaderWithKeys.clearState(); setSaving(false); onDone()
                }
                .addOnFailureListener {
                    Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                    setSaving(false)
                }
        }
        .addOnFailureListener {
            Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
            setSaving(false)
        }
}

// ──────────────────────────────────────────────────────────────
//  Manual save
// ──────────────────────────────────────────────────────────────

internal fun saveCardManual(
    ctx: Context,
    number: String,
    cardType: String,
    cardName: String,
    podorozhnik: Boolean?,
    onDone: () -> Unit,
    setSaving: (Boolean) -> Unit,
    clearUi: () -> Unit
) {
    // Performs the same two-step write as saveCardFromNfc, this time for a typed number. It picks
    // the lowest free orderIndex, then sets the document with isManual true and no balance or
    // travel fields. The document id is the number itself, so saving the same number manually
    // again replaces the earlier document. setSaving is cleared on every exit, exactly as in the
    // NFC path.
    setSaving(true)

    val user   = Firebase.auth.currentUser
    if (user == null) {
        Toast.makeText(ctx, "Требуется авторизация", Toast.LENGTH_LONG).show()
        setSaving(false); return
    }
    val uid    = user.uid
    val db     = Firebase.firestore
    // suffix is the number's last character, or null for a blank number. Example: a number ending
    // in 4 gives "4".
    val lastDigit  = number.takeIf { it.isNotBlank() }?.last()?.toString()

    db.collection("users").document(uid).collection("cards")
        .get()
        .addOnSuccessListener { snap ->
            val nextIndex = snap.documents.mapNotNull { it.getLong("orderIndex")?.toInt() }
                .toSet().let { used -> var i = 0; while (used.contains(i)) i++; i }
            val doc = hashMapOf(
                "name"                  to cardName,
                "fullNumber"            to number,
                "suffix"                to lastDigit,
                "type"                  to cardType,
                "createdAt"             to FieldValue.serverTimestamp(),
                "isManual"              to true,
                "notify"                to false,
                "orderIndex"            to nextIndex
            )
            if (podorozhnik != null) doc["podorozhnik"] = podorozhnik

            db.collection("users").document(uid).collection("cards").document(number)
                .set(doc)
                .addOnSuccessListener {
                    // When there was no lookup result, the number is passed to PodorozhnikSync
                    // both as the document id and as the number, matching the id used in the write
                    // above.
                    if (podorozhnik == null) PodorozhnikSync.launchCheckAndStore(ctx, number, number)
                    Toast.makeText(ctx, "Карта сохранена (только номер). Для показа полной информации отсканируйте карту NFC.", Toast.LENGTH_LONG).show()
                    clearUi(); NfcReaderWithKeys.clearState(); setSaving(false); onDone()
                }
                .addOnFailureListener {
                    Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                    setSaving(false)
                }
        }
        .addOnFailureListener {
            Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
            setSaving(false)
        }
}
