/*
 * Renders the save button for a manually confirmed card. A click hides the confirm dialog, reads
 * the number, type and name from caller-owned state, and passes them to saveCardManual. It also
 * passes callbacks that call onClose, toggle isSaving and reset every input through resetAll.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AddCardScreenManualButton(
    val ctx: Context,
    val onClose: () -> Unit,
    val showManualConfirm: MutableState<Boolean>,
    val confirmedNumber: MutableState<String>,
    val selectedCardType: MutableState<String>,
    val cardName: MutableState<String>,
    val checkedPodorozhnik: MutableState<Boolean?>,
    val isSaving: MutableState<Boolean>,
    val stage: MutableIntState,
    val cardNumber: MutableState<String>,
    val confirmedNfcInfo: MutableState<NfcTagInfo?>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on ctx and onClose, so a new context or close callback produces a fresh lambda.
        val click = remember(ctx, onClose) { { onClick() } }
        Button(onClick = click) {
            Text("Сохранить")
        }
    }
}

fun AddCardScreenManualButton.onClick() {
    showManualConfirm.value = false
    val num = confirmedNumber.value
    val type = selectedCardType.value
    // A name that is empty or only whitespace, such as "  ", falls back to a default label.
    val name = cardName.value.trim().ifBlank { "Транспортная карта" }
    saveCardManual(
        ctx,
        num,
        type,
        name,
        checkedPodorozhnik.value,
        { onClose() },
        { isSaving.value = it },
        {
            resetAll(
                stage,
                cardNumber,
                selectedCardType,
                cardName,
                checkedPodorozhnik,
                confirmedNumber,
                confirmedNfcInfo
            )
        }
    )
}
