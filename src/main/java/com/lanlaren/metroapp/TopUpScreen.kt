package com.lanlaren.metroapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Moscow time, where the payment services keep their hours. */
private val TOP_UP_ZONE: ZoneId = ZoneId.of("Europe/Moscow")

/** Nightly pause of the time-bound methods (Sber, the SBP page): from 23:00 to 01:00. */
private val TOP_UP_PAUSE_START: LocalTime = LocalTime.of(23, 0)
private val TOP_UP_PAUSE_END: LocalTime = LocalTime.of(1, 0)

internal fun isTopUpTimeAvailable(time: LocalTime): Boolean =
    time.isBefore(TOP_UP_PAUSE_START) && !time.isBefore(TOP_UP_PAUSE_END)

/** The bank link waiting for the user's go-ahead in the confirmation dialog. */
internal val pendingPaymentLink = mutableStateOf<String?>(null)

/**
 * Opens a bank's payment page. Until [isConfirmed] is set the link only waits for the confirmation
 * dialog; once confirmed it opens, and the next link is asked about again.
 */
fun openPaymentLink(context: Context, isConfirmed: MutableState<Boolean>, url: String) {
    if (!isConfirmed.value) {
        pendingPaymentLink.value = url
        return
    }
    isConfirmed.value = false
    pendingPaymentLink.value = null
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.could_not_open_link, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Top-up of [card]: the methods for its kind (a Podorozhnik card pays by SBP in the app; another
 * card gets the SBP page), the bank links, and the activation steps on coming back from a payment.
 */
@Composable
fun TopUpScreen(card: TransportCard, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lkpClient = remember { PodorozhnikLkpClient.shared }

    val visible = remember { mutableStateOf(false) }
    val resolvedPodorozhnik = remember(card.id) { mutableStateOf(card.podorozhnik) }
    val isCheckingType = remember(card.id) { mutableStateOf(card.podorozhnik == null) }
    val isTimeAvailable = remember { mutableStateOf(isTopUpTimeAvailable(LocalTime.now(TOP_UP_ZONE))) }
    val sbpSelected = remember { mutableStateOf(false) }
    val sbpError = remember { mutableStateOf<String?>(null) }
    val amountText = remember { mutableStateOf("") }
    val lastSbpPaymentId = remember { mutableStateOf<String?>(null) }
    val isPaying = remember { mutableStateOf(false) }
    val limits = remember { mutableStateOf<RechargeLimits?>(null) }
    val awaitingReturnFromLkpPayment = remember { mutableStateOf(false) }
    val awaitingReturnFromSbpPage = remember { mutableStateOf(false) }
    val showTimeUnavailableDialog = remember { mutableStateOf(false) }
    val isConfirmed = remember { mutableStateOf(false) }
    val showSbpWebView = remember { mutableStateOf(false) }
    val showActivationGuide = remember { mutableStateOf(false) }

    val amountRub = amountText.value.toIntOrNull()
    val isAmountValid = amountRub != null && (limits.value ?: RechargeLimits.FALLBACK).contains(amountRub)

    LaunchedEffect(Unit) { visible.value = true }
    LaunchedEffect(Unit) { limits.value = lkpClient.rechargeLimits() }
    LaunchedEffect(card.id) {
        if (resolvedPodorozhnik.value == null) {
            // Unknown after 8 s, or from an unclear answer, offers what any card can use.
            resolvedPodorozhnik.value = withTimeoutOrNull(8_000) { lkpClient.check(card.fullNumber) }?.toFieldValue()
        }
        isCheckingType.value = false
    }
    // The time-bound methods follow the clock while the screen is open.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            isTimeAvailable.value = isTopUpTimeAvailable(LocalTime.now(TOP_UP_ZONE))
        }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (awaitingReturnFromLkpPayment.value || awaitingReturnFromSbpPage.value) {
            awaitingReturnFromLkpPayment.value = false
            awaitingReturnFromSbpPage.value = false
            showActivationGuide.value = true
        }
    }

    fun close() {
        visible.value = false
        scope.launch { delay(260); onClose() }
    }
    BackHandler(enabled = !showSbpWebView.value) { close() }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        AnimatedVisibility(
            visible = visible.value,
            enter = fadeIn(tween(220)) + slideInVertically(tween(260)) { it / 8 },
            exit = fadeOut(tween(180)) + slideOutVertically(tween(200)) { it / 8 }
        ) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { close() }) { Icon(Icons.Default.ArrowBack, contentDescription = "Назад") }
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(stringResource(R.string.top_up), style = MaterialTheme.typography.titleLarge)
                        Text(
                            card.name + " · " + stringResource(R.string.card_number_suffix, card.fullNumber.takeLast(4)),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                TopUpPaymentMethodsContent(
                    isCheckingType = isCheckingType.value,
                    resolvedPodorozhnik = resolvedPodorozhnik.value,
                    isTimeAvailable = isTimeAvailable.value,
                    context = context,
                    sbpSelected = sbpSelected,
                    sbpError = sbpError,
                    amountRub = amountRub,
                    isAmountValid = isAmountValid,
                    amountText = amountText,
                    scope = scope,
                    lkpClient = lkpClient,
                    cardNumber = card.fullNumber,
                    lastSbpPaymentId = lastSbpPaymentId,
                    isPaying = isPaying,
                    limits = limits,
                    awaitingReturnFromLkpPayment = awaitingReturnFromLkpPayment,
                    showTimeUnavailableDialog = showTimeUnavailableDialog,
                    isConfirmed = isConfirmed,
                    showSbpWebView = showSbpWebView
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (showSbpWebView.value) {
        SbpWebViewScreen(awaitingReturn = awaitingReturnFromSbpPage, onClose = { showSbpWebView.value = false })
    }

    pendingPaymentLink.value?.let { url ->
        AlertDialog(
            onDismissRequest = { pendingPaymentLink.value = null },
            confirmButton = {
                Button(onClick = {
                    isConfirmed.value = true
                    openPaymentLink(context, isConfirmed, url)
                }) { Text(stringResource(R.string.open_link_dialog_go)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingPaymentLink.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.open_link_dialog_title)) },
            text = { Text(stringResource(R.string.external_payment_warning) + "\n\n" + (Uri.parse(url).host ?: url)) }
        )
    }

    if (showTimeUnavailableDialog.value) {
        AlertDialog(
            onDismissRequest = { showTimeUnavailableDialog.value = false },
            confirmButton = {
                Button(onClick = { showTimeUnavailableDialog.value = false }) { Text(stringResource(R.string.understood)) }
            },
            title = { Text(stringResource(R.string.top_up_unavailable_short)) },
            text = { Text(stringResource(R.string.top_up_unavailable_time)) }
        )
    }

    if (showActivationGuide.value) {
        ActivationGuideDialog(onDismiss = { showActivationGuide.value = false })
    }
}
