package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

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

private fun resetAll(
    stage: MutableIntState,
    cardNumber: MutableState<String>,
    selectedCardType: MutableState<String>,
    cardInput: MutableState<String>,
    checkedPodorozhnik: MutableState<Boolean?>,
    confirmedNumber: MutableState<String>,
    confirmedNfcInfo: MutableState<NfcTagInfo?>
) {
    // Returns to stage 1 with default values and also clears the reader's own state.
    setStage(stage, 1)
    setNumber(cardNumber, "")
    setSelectedCardType(selectedCardType, "standart")
    setCardInput(cardInput, "")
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
    // The reader starts only while the dialog is open, a check is running and NFC is enabled. The
    // dispose callback always stops it.
    if (isDialogShown(dialogShown) && isChecking(checking) && isNfcEnabled) {
        NfcReaderWithKeys.start(activity)
    }
    return disposableEffectScope.onDispose {
        NfcReaderWithKeys.stop(activity)
    }
}

private suspend fun checkCardExists(
    isAuthorized: Boolean,
    currentUser: FirebaseUser?,
    number: String
): Boolean {
    // Without authorization or a signed-in user, the card is treated as new.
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
        // The card exists if at least one saved card has this exact fullNumber.
        snap.isEmpty.not()
    } catch (e: Exception) {
        false
    }
}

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
    // Guards against a second tap starting another check while one is still running.
    if (isContinuing(isContinuing)) return
    // An NFC read counts only if it found a card number; otherwise the typed number is used and
    // must pass the length check.
    val nfcInfo = readNfcInfo(nfcState)?.takeIf { it.discoveredCardNumber != null }
    val finalNumber = nfcInfo?.discoveredCardNumber ?: readCardNumber(cardNumber)

    // A manually entered number must be 19 or 26 characters long
    if (nfcInfo == null && finalNumber.length != 19 && finalNumber.length != 26) {
        Toast.makeText(context, context.getString(R.string.enter_valid_card_number), Toast.LENGTH_SHORT).show()
        return
    }

    // Set before the coroutine launches, so any tap in between hits the guard above.
    setContinuing(isContinuing, true)
    scope.launch {
        try {
            if (checkCardExists(isAuthorized, currentUser, finalNumber)) {
                setShowCardExistsDialog(showCardExistsDialog, true)
            } else {
                // Waits at most 8000 ms; on timeout the result is null, the check stays unknown,
                // and the style list falls back to "standart".
                val podorozhnikResult = withTimeoutOrNull(8000) {
                    fetchPodorozhnikResult(finalNumber)
                }
                setCheckedPodorozhnik(checkedPodorozhnik, podorozhnikResult?.toFieldValue())
                setConfirmedNumber(confirmedNumber, finalNumber)
                setConfirmedNfcInfo(confirmedNfcInfo, nfcInfo)
                // Picks the first style for the checked result, or "standart" when the result is
                // null.
                val newStyleList = readCheckedPodorozhnik(checkedPodorozhnik)?.let { CardStyles.forPodorozhnik(it) } ?: listOf("standart")
                setSelectedCardType(selectedCardType, newStyleList.first())
                setStage(stage, 2)
            }
        } finally {
            // Runs on success, on exception and on cancellation, so the button is never left
            // blocked.
            setContinuing(isContinuing, false)
        }
    }
}
