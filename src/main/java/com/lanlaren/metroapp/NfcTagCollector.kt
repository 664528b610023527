package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Класс для обработки NFC тегов из Flow
class NfcTagCollector(
    private val card: TransportCard,
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
    private val scanState: MutableState<ScanState>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val showSuccessAnimation: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val activity: Activity,
    private val onClose: () -> Unit
) : FlowCollector<NfcTagInfo> {

    override suspend fun emit(info: NfcTagInfo) {
        // Any of the three numbers read from the tag may match. Nulls are dropped, so an empty
        // list means no number was read.
        val cardNumbers = listOfNotNull(info.discoveredCardNumber, info.cardNumber26, info.cardNumber19)
        // Whitespace is stripped on both sides, so "1234 5678" matches "12345678".
        val cardNumber = card.fullNumber.replace("\\s".toRegex(), "")
        if (cardNumbers.isEmpty()) {
            scanState.value = ScanState.NotRecognized
            // This delay runs inside emit, so the next tag is not handled until the state is back
            // to Waiting.
            delay(3000)
            scanState.value = ScanState.Waiting
            NfcReaderWithKeys.clearState()
        } else if (cardNumbers.any { it.replace("\\s".toRegex(), "") == cardNumber }) {
            scanState.value = ScanState.Success
            // The result comes back in a callback, so its delays run in scope.launch rather than
            // in emit.
            updateCardInFirestore(card, info, firestore, auth) { success ->
                if (success) {
                    // Podorozhnik data is fetched only when the card has none stored.
                    if (card.podorozhnik == null) {
                        PodorozhnikSync.launchCheckAndStore(context, card.id, card.fullNumber)
                    }
                    showSuccessAnimation.value = true
                    scope.launch {
                        // Gives the success animation 1.5 s before the screen closes.
                        delay(1500)
                        closeWithAnimation(scope, visible, activity, onClose)
                    }
                } else {
                    scanState.value = ScanState.Error
                    scope.launch {
                        delay(3000)
                        scanState.value = ScanState.Waiting
                        NfcReaderWithKeys.clearState()
                    }
                }
            }
        } else {
            scanState.value = ScanState.WrongCard
            delay(3000)
            scanState.value = ScanState.Waiting
            NfcReaderWithKeys.clearState()
        }
    }
}
