/*
 * Renders the inline SBP top-up form: a digits-only amount field beside a pay button, with an
 * error line underneath. Every piece of state is a MutableState owned by the caller. The field
 * writes amountText and clears sbpError, while the button passes those same holders to
 * payViaLkpSbp. While isPaying is true, both controls are disabled. The public SbpPaymentForm only
 * forwards its arguments to the private TopUpAnimatedContent.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The caller computes amountRub and isAmountValid; here they only set the field's error flag and
 * the button's enabled state. Each edit keeps digits only and cuts the result to six characters,
 * so typing "12a34567" stores "123456". Each edit also clears any earlier sbpError. The error flag
 * needs a non-null amountRub, so a null amount is never shown as an error.
 */
@Composable
private fun AnimatedVisibilityScope.TopUpAnimatedContent(
    amountRub: Int?,
    isAmountValid: Boolean,
    amountText: MutableState<String>,
    scope: CoroutineScope,
    lkpClient: PodorozhnikLkpClient,
    cardNumber: String,
    lastSbpPaymentId: MutableState<String?>,
    context: Context,
    isPaying: MutableState<Boolean>,
    sbpError: MutableState<String?>,
    limits: MutableState<RechargeLimits?>,
    awaitingReturnFromLkpPayment: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(12.dp))
        // Top alignment keeps the button level with the input box, because the field's supporting
        // text makes the field taller than the box itself. The limit hint falls back to 75 and
        // 5000 when limits.value is null.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Amount input
            OutlinedTextField(
                value = amountText.value,
                onValueChange = { newVal ->
                    amountText.value = newVal.filter { it.isDigit() }.take(6)
                    sbpError.value = null
                },
                placeholder = {
                    Text(
                        "от 75 до 5 000 ₽",
                        maxLines = 2,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                },
                singleLine = true,
                isError = amountRub != null && !isAmountValid,
                enabled = !isPaying.value,
                suffix = { Text("₽") },
                supportingText = {
                    val minRub = limits.value?.minRub ?: 75
                    val maxRub = limits.value?.maxRub ?: 5000
                    Text("Лимит от $minRub до $maxRub ₽")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.weight(1f),
            )

            // The text field takes all remaining width through weight(1f), so this gap and the
            // button's own width are the only fixed parts of the row.
            Spacer(Modifier.width(8.dp))

            // Pay via LKP SBP button with embedded progress indicator
            Button(
                onClick = {
                    payViaLkpSbp(
                        scope = scope,
                        amountText = amountText,
                        isPaying = isPaying,
                        limits = limits,
                        sbpError = sbpError,
                        lkpClient = lkpClient,
                        cardNumber = cardNumber,
                        context = context,
                        lastSbpPaymentId = lastSbpPaymentId,
                        awaitingReturnFromLkpPayment = awaitingReturnFromLkpPayment
                    )
                },
                enabled = isAmountValid && !isPaying.value,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.height(56.dp)
            ) {
                // While a payment runs, a small spinner replaces the label. The button is also
                // disabled then, so a second tap cannot start another payment until isPaying turns
                // false again.
                if (isPaying.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Пополнить")
                }
            }
        }

        // The error line shows only while sbpError holds a message, and typing in the field
        // removes it. The ?: fallback is needed because reading the state's value again is not
        // smart-cast to non-null.
        if (sbpError.value != null) {
            Text(
                text = sbpError.value ?: "",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp)
            )
        }
    }
}

/**
 * The inline SBP form of a Podorozhnik card: the amount field and the pay button, shown below the
 * SBP method button.
 */
@Composable
fun AnimatedVisibilityScope.SbpPaymentForm(
    amountRub: Int?,
    isAmountValid: Boolean,
    amountText: MutableState<String>,
    scope: CoroutineScope,
    lkpClient: PodorozhnikLkpClient,
    cardNumber: String,
    lastSbpPaymentId: MutableState<String?>,
    context: Context,
    isPaying: MutableState<Boolean>,
    sbpError: MutableState<String?>,
    limits: MutableState<RechargeLimits?>,
    awaitingReturnFromLkpPayment: MutableState<Boolean>,
) = TopUpAnimatedContent(
    amountRub = amountRub,
    isAmountValid = isAmountValid,
    amountText = amountText,
    scope = scope,
    lkpClient = lkpClient,
    cardNumber = cardNumber,
    lastSbpPaymentId = lastSbpPaymentId,
    context = context,
    isPaying = isPaying,
    sbpError = sbpError,
    limits = limits,
    awaitingReturnFromLkpPayment = awaitingReturnFromLkpPayment,
)
