/*
 * Renders the top-up section of a card screen and picks one of three layouts from the card-type
 * check. A spinner shows while the type is being resolved. A full method list appears when
 * resolvedPodorozhnik is true, and a reduced two-button list appears otherwise. Clicks do not
 * return values; they write to MutableState holders owned by the caller. Those writes toggle the
 * inline SbpPaymentForm, open the time-unavailable dialog, request the SBP web view, or hand a
 * link and isConfirmed to openPaymentLink. The plain Boolean and Int parameters are only read, so
 * the layout changes only when the caller recomposes with new values.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Parameters fall into two groups. The read-only inputs (isCheckingType, resolvedPodorozhnik,
 * isTimeAvailable, amountRub, isAmountValid, cardNumber) choose what is drawn. The MutableState
 * holders are shared with the caller, and many are passed unchanged into SbpPaymentForm, so that
 * form and this function read and write the same state.
 */
@Composable
fun AnimatedVisibilityScope.TopUpPaymentMethodsContent(
    isCheckingType: Boolean,
    resolvedPodorozhnik: Boolean?,
    isTimeAvailable: Boolean,
    context: Context,
    sbpSelected: MutableState<Boolean>,
    sbpError: MutableState<String?>,
    amountRub: Int?,
    isAmountValid: Boolean,
    amountText: MutableState<String>,
    scope: CoroutineScope,
    lkpClient: PodorozhnikLkpClient,
    cardNumber: String,
    lastSbpPaymentId: MutableState<String?>,
    isPaying: MutableState<Boolean>,
    limits: MutableState<RechargeLimits?>,
    awaitingReturnFromLkpPayment: MutableState<Boolean>,
    showTimeUnavailableDialog: MutableState<Boolean>,
    isConfirmed: MutableState<Boolean>,
    showSbpWebView: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Spacer(modifier = Modifier.height(2.dp))
        // The warning box sits above the when block, so it appears in every branch, including the
        // loading one.
        AnimatedWarningBox(modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(16.dp))
        // Branches are tried in order, so isCheckingType wins even if resolvedPodorozhnik is
        // already true; the method list appears only once checking ends.
        when {
            isCheckingType -> {
                // Пока определяется тип — показываем спиннер
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The fixed 20dp size and 2dp stroke keep the spinner roughly at text height
                    // inside the row.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        stringResource(R.string.topup_checking_card),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Only an exact true matches here. Both null (type unknown) and false fall through to
            // the else branch.
            resolvedPodorozhnik == true -> {
                // Подорожник — показываем все методы пополнения
                Text(
                    stringResource(R.string.topup_choose_method_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    stringResource(R.string.topup_most_convenient),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(modifier = Modifier.height(8.dp))

                // In this branch SBP is not gated by isTimeAvailable. It acts as a toggle that
                // expands the inline form instead of opening the web view.
                TopUpMethodButton(
                    iconRes = R.drawable.ic_sbp,
                    contentDescription = stringResource(R.string.cd_sbp),
                    title = stringResource(R.string.sbp),
                    selected = sbpSelected.value,
                    accent = true,
                    onClick = {
                        sbpSelected.value = !sbpSelected.value
                        sbpError.value = null
                    }
                )

                // SbpPaymentForm is composed only while sbpSelected is true. Collapsing it
                // animates the form out, and the shared states such as amountText and isPaying
                // stay in the caller.
                AnimatedVisibility(visible = sbpSelected.value) {
                    SbpPaymentForm(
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
                        awaitingReturnFromLkpPayment = awaitingReturnFromLkpPayment
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    stringResource(R.string.topup_other_methods),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(modifier = Modifier.height(8.dp))

                // IntrinsicSize.Min together with fillMaxHeight on each child makes both buttons
                // as tall as the taller one. For example, a two-line title next to a one-line
                // title still gives two equal boxes, and weight(1f) splits the width evenly.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Passing disabled alone is not relied on. The click handler checks
                    // isTimeAvailable again and opens the dialog instead of the link.
                    TopUpMethodButton(
                        iconRes = R.drawable.ic_sber,
                        contentDescription = stringResource(R.string.cd_sberbank),
                        title = stringResource(R.string.sberbank),
                        disabled = !isTimeAvailable,
                        onClick = {
                            if (!isTimeAvailable) {
                                showTimeUnavailableDialog.value = true
                            } else {
                                // openPaymentLink receives isConfirmed along with the link. The
                                // link here differs from the one the same-labelled button uses in
                                // the else branch.
                                openPaymentLink(context, isConfirmed, "https://www.sberbank.ru/sms/payment?cs=668341289737")
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )

                    // This button and both buttons in the next row have no isTimeAvailable check
                    // and call openPaymentLink directly.
                    TopUpMethodButton(
                        iconRes = R.drawable.tbank,
                        contentDescription = stringResource(R.string.cd_tbank),
                        title = stringResource(R.string.tbank),
                        onClick = {
                            openPaymentLink(context, isConfirmed, "https://www.tinkoff.ru/payments/provider-podorozhnik1/")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the two buttons in this row pass a caption, taken from the commission
                    // string resources. Their extra line is why the row uses the equal-height
                    // layout.
                    TopUpMethodButton(
                        iconRes = R.drawable.ic_umoney,
                        contentDescription = stringResource(R.string.cd_yumoney),
                        title = stringResource(R.string.yumoney),
                        caption = stringResource(R.string.yumoney_commission),
                        onClick = {
                            openPaymentLink(context, isConfirmed, "https://yoomoney.ru/oplata/popolnenie-karti-podorojnik")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )

                    // Like the button beside it, this one also shows a commission caption and
                    // opens its link with no time check.
                    TopUpMethodButton(
                        iconRes = R.drawable.ic_kartplata,
                        contentDescription = stringResource(R.string.cd_kartplata),
                        title = stringResource(R.string.kartplata),
                        caption = stringResource(R.string.kartplata_commission),
                        onClick = {
                            openPaymentLink(context, isConfirmed, "https://ltkarta.ru/#loaded")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }

            else -> {
                // Тип не Подорожник или не определён — показываем СБП и Сбербанк
                Text(
                    stringResource(R.string.choose_payment_method),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )

                // The else branch offers just two full-width stacked buttons, so it uses plain
                // spacers instead of weighted rows.
                Spacer(modifier = Modifier.height(12.dp))

                // Here SBP is gated by isTimeAvailable. When the time is available, it only sets
                // showSbpWebView, and the caller is expected to react to that flag; no inline form
                // is shown in this branch.
                TopUpMethodButton(
                    iconRes = R.drawable.ic_sbp,
                    contentDescription = stringResource(R.string.cd_sbp),
                    title = stringResource(R.string.sbp),
                    disabled = !isTimeAvailable,
                    onClick = {
                        if (!isTimeAvailable) {
                            showTimeUnavailableDialog.value = true
                        } else {
                            showSbpWebView.value = true
                        }
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))

                // This button has the same gating as the SBP button above. An unavailable time
                // raises the shared dialog flag, and an available time opens a payment link.
                TopUpMethodButton(
                    iconRes = R.drawable.ic_sber,
                    contentDescription = stringResource(R.string.cd_sberbank),
                    title = stringResource(R.string.sberbank),
                    disabled = !isTimeAvailable,
                    onClick = {
                        if (!isTimeAvailable) {
                            showTimeUnavailableDialog.value = true
                        } else {
                            // This link differs from the one used for the same button in the
                            // resolvedPodorozhnik branch, so the two branches are not
                            // interchangeable when editing links.
                            openPaymentLink(context, isConfirmed, "https://www.sberbank.ru/sms/payment?cs=668340754030")
                        }
                    }
                )
            }
        }
    }
}
