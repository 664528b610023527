// Plain stand-in for the YooMoney payment service that takes the app's donations, written for this
// project. No money moves and no payment service is contacted: every payment answers UNPAID on the
// main thread, so the donation never turns ads off (that stays with users/{uid}.ads_enabled).
package ru.yoomoney.payments

import android.content.Context
import android.os.Handler
import android.os.Looper

/** A donation of [amountRub] roubles; [label] names the payer for the service's notification. */
class DonationRequest(val amountRub: Int, val label: String, val email: String?)

enum class PaymentStatus { PAID, UNPAID }

object YooMoneyPayments {
    fun pay(context: Context, request: DonationRequest, onResult: (PaymentStatus) -> Unit) {
        Handler(Looper.getMainLooper()).post { onResult(PaymentStatus.UNPAID) }
    }
}
