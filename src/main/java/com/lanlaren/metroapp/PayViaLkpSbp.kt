package com.lanlaren.metroapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pays the typed amount by SBP through the Podorozhnik API: checks it against the recharge limits
 * (fetched when not loaded yet), creates the payment and opens its NSPK link for a bank app. An
 * amount outside the limits, a payment error or a missing bank app ends in [sbpError].
 */
fun payViaLkpSbp(
    scope: CoroutineScope,
    amountText: MutableState<String>,
    isPaying: MutableState<Boolean>,
    limits: MutableState<RechargeLimits?>,
    sbpError: MutableState<String?>,
    lkpClient: PodorozhnikLkpClient,
    cardNumber: String,
    context: Context,
    lastSbpPaymentId: MutableState<String?>,
    awaitingReturnFromLkpPayment: MutableState<Boolean>,
): Job = scope.launch {
    if (isPaying.value) return@launch
    isPaying.value = true
    sbpError.value = null
    try {
        val range = limits.value ?: lkpClient.rechargeLimits().also { limits.value = it }
        val amountRub = amountText.value.toIntOrNull()
        if (amountRub == null || !range.contains(amountRub)) {
            sbpError.value = context.getString(R.string.topup_amount_range, range.minRub, range.maxRub)
            return@launch
        }
        when (val result = lkpClient.createSbpPayment(cardNumber, amountRub)) {
            is SbpPaymentResult.Success -> {
                lastSbpPaymentId.value = result.paymentId
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.payload)))
                    // On coming back the screen shows how to activate the top-up.
                    awaitingReturnFromLkpPayment.value = true
                } catch (_: ActivityNotFoundException) {
                    sbpError.value = context.getString(R.string.topup_sbp_no_app)
                }
            }
            is SbpPaymentResult.Error ->
                sbpError.value = result.userMessage ?: context.getString(R.string.topup_payment_error)
        }
    } finally {
        isPaying.value = false
    }
}
