/*
 * Runs the YooMoney donation flow behind the ad-removal offer. onCreate checks the user extra,
 * then shows DonationScreen, whose Pay button hands the chosen amount back to onCreate's onPay.
 * That call passes the amount, user id and email to YooMoneyPayments.pay, and the status callback
 * sets the result and finishes. DonationScreen holds only the selected amount and a paying flag,
 * and that flag locks its controls until the activity ends.
 */
package com.lanlaren.metroapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.yoomoney.payments.DonationRequest
import ru.yoomoney.payments.PaymentStatus
import ru.yoomoney.payments.YooMoneyPayments

/**
 * The donation screen, started for a result with the signed-in user's [EXTRA_USER_ID] and
 * [EXTRA_USER_EMAIL]. It pays through YooMoney with the user id as the payment's label and
 * answers RESULT_OK only for a paid donation; closing, or a payment that was not made, answers
 * RESULT_CANCELED. Ads are not touched here: the caller waits for users/{uid}.ads_enabled.
 */
class YooMoneyDonationActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is read before any UI is set, so a missing id ends the activity without ever
        // showing the amounts.
        val userId = intent.getStringExtra(EXTRA_USER_ID)
        // Without a user there is no one to credit the donation to; the result stays CANCELED.
        if (userId.isNullOrBlank()) {
            finish()
            return
        }
        // A blank email becomes null, so the payment request gets either a non-blank address or
        // none.
        val email = intent.getStringExtra(EXTRA_USER_EMAIL)?.takeIf { it.isNotBlank() }
        setContent {
            MaterialTheme {
                // The status callback is the only place a result is set, so leaving by any other
                // path keeps Android's default RESULT_CANCELED.
                DonationScreen(
                    onPay = { amount ->
                        YooMoneyPayments.pay(this, DonationRequest(amount, userId, email)) { status ->
                            setResult(if (status == PaymentStatus.PAID) RESULT_OK else RESULT_CANCELED)
                            // setResult comes before finish so the code is already set when the
                            // activity returns it to the caller.
                            finish()
                        }
                    },
                    onClose = { finish() }
                )
            }
        }
    }

    companion object {
        const val EXTRA_USER_ID = "USER_ID"
        const val EXTRA_USER_EMAIL = "USER_EMAIL"
        /**
         * Preset amounts in roubles, one chip each; index 1, which is 300, is the initial choice.
         */
        private val AMOUNTS_RUB = listOf(100, 300, 500)
    }

    @Composable
    private fun DonationScreen(onPay: (Int) -> Unit, onClose: () -> Unit) {
        var amount by remember { mutableIntStateOf(AMOUNTS_RUB[1]) }
        // paying only ever becomes true; once it does, the chips, Pay and Close stay disabled
        // until the payment callback finishes the activity.
        var paying by remember { mutableStateOf(false) }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_donate),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(stringResource(R.string.support_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.donate_body), textAlign = TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AMOUNTS_RUB.forEach { value ->
                        FilterChip(
                            selected = value == amount,
                            onClick = { amount = value },
                            enabled = !paying,
                            label = { Text("$value ₽") }
                        )
                    }
                }
                // paying is set before onPay, so the button is disabled from this tap on and
                // cannot start a second payment.
                Button(
                    onClick = { paying = true; onPay(amount) },
                    enabled = !paying,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The spinner takes the label's place while the payment runs.
                    if (paying) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text(stringResource(R.string.support_umoney))
                }
                // Disabled while paying, so the screen cannot be closed while a payment is open
                // and no result is set.
                TextButton(onClick = onClose, enabled = !paying) { Text(stringResource(R.string.close)) }
            }
        }
    }
}
