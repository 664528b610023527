/*
 * Shows a full-screen NFC scan screen for one transport card and writes what a scanned tag reports
 * into that card's Firestore record. When the device has NFC and it is switched on, the screen
 * starts the key-based reader and feeds each non-null reader state to an NfcTagCollector. Scan
 * state, the success flag and visibility live in remembered MutableState objects that the
 * collector, the animated content and closeWithAnimation all read or set. Closing first hides the
 * content, waits for the exit animation, then clears and stops the reader and finally calls
 * onClose.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.nfc.NfcManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToLong
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

// ─── Главный экран ───────────────────────────────────────────────────────────

@Composable
fun NfcScanScreen(
    card: TransportCard,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx      = LocalContext.current
    // This is null when the context is not an Activity, and both NFC effects below then do
    // nothing.
    val activity = ctx as? Activity
    val db       = Firebase.firestore
    val auth     = Firebase.auth
    val scope    = rememberCoroutineScope()
    val resources = ctx.resources
    val packageName = ctx.packageName

    // Starts as Waiting; the collector moves it forward, and any exception other than cancellation
    // while collecting sets it to Error.
    val scanState       = remember { mutableStateOf<ScanState>(ScanState.Waiting) }
    val showSuccessAnim = remember { mutableStateOf(false) }
    // Starts false and becomes true in the first effect, so AnimatedVisibility plays its enter
    // transition instead of appearing at once; closeWithAnimation sets it back to false.
    val visible         = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { visible.value = true }

    // Both lookups are remembered, so they run once per composition of this screen; either may
    // come back null on a device without NFC.
    val nfcManager  = remember { ctx.getSystemService(Context.NFC_SERVICE) as? NfcManager }
    val nfcAdapter  = remember { nfcManager?.getDefaultAdapter() }
    val isNfcAvail  = nfcAdapter != null
    // The !! is reached only when isNfcAvail is true, because && short-circuits; isNfcOn is read
    // again on every recomposition.
    val isNfcOn     = isNfcAvail && nfcAdapter!!.isEnabled

    // Запуск NfcReaderWithKeys
    LaunchedEffect(Unit) {
        // This effect is keyed on Unit, so the reader is started at most once, on first
        // composition.
        if (isNfcAvail && isNfcOn && activity != null) {
            NfcReaderWithKeys.start(activity)
        }
    }

    // Слушаем коллбеки NfcReader
    LaunchedEffect(isNfcOn) {
        // The effect is keyed on isNfcOn, so a recomposition that sees a different value cancels
        // this collection and starts a new one.
        if (!isNfcOn || !isNfcAvail || activity == null) return@LaunchedEffect
        // collect suspends until the effect is cancelled. CancellationException is caught on its
        // own so that leaving the screen is not shown as a scan error.
        try {
            // Each tag is checked against this card's number before its data is written.
            NfcReaderWithKeys.nfcState
                .filterNotNull()
                .collect(NfcTagCollector(card, db, auth, scanState, ctx, scope, showSuccessAnim, visible, activity, onClose))
        } catch (e: CancellationException) {
            // отмена эффекта — ничего не делаем
        } catch (e: Exception) {
            scanState.value = ScanState.Error
        }
    }

    // Остановка ридера при уходе с экрана
    DisposableEffect(Unit) { NfcDisposableEffect(activity) }

    Surface(
        modifier = modifier.fillMaxSize(),
        color    = MaterialTheme.colorScheme.background,
    ) {
        // Entering fades in over 220 ms and slides up from an eighth of the height over 260 ms.
        // Exiting ends within 200 ms, which fits inside the 260 ms delay in closeWithAnimation.
        AnimatedVisibility(
            visible = visible.value,
            enter = fadeIn(tween(220)) + slideInVertically(tween(260)) { it / 8 },
            exit  = fadeOut(tween(180)) + slideOutVertically(tween(200)) { it / 8 },
        ) {
            // NfcScanAnimatedContent returns a function, and that function is called here with
            // this AnimatedVisibility scope as its argument.
            NfcScanAnimatedContent(
                card, resources, packageName, isNfcAvail, isNfcOn, ctx, showSuccessAnim, scanState, scope,
                ctx as Activity, onClose, visible
            )(this)
        }
    }
}

/** Анимированное закрытие — вызывается при отмене или успехе */
internal fun closeWithAnimation(
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    activity: Activity?,
    onClose: () -> Unit,
) {
    // Hiding the content first starts the exit animation, which then runs during the delay below.
    visible.value = false
    // This runs in the caller's scope. If that scope is cancelled before the delay ends, the
    // reader is not stopped and onClose is never called.
    scope.launch {
        delay(260)
        // Errors from clearing or stopping the reader are ignored, so onClose is still called.
        try {
            NfcReaderWithKeys.clearState()
            if (activity != null) NfcReaderWithKeys.stop(activity)
        } catch (_: Exception) {}
        onClose()
    }
}

// ─── Небольшие UI-компоненты ─────────────────────────────────────────────────

@Composable
internal fun CardMiniature(
    card: TransportCard,
    resources: Resources,
    packageName: String,
    modifier: Modifier = Modifier,
) {
    // A result of 0 is treated as no matching drawable, and the card type name is then shown on a
    // plain surfaceVariant box.
    val resId = drawableIdByName(card.type, resources, packageName)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(20.dp))
    ) {
        if (resId != 0) {
            Image(
                painter = painterResource(id = resId),
                contentDescription = "Card ${card.type}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Text(card.type, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The card number is drawn on top of the image at the bottom-left. A blank number shows as
        // a dash, and the text is black only for the abx_student type and white otherwise.
        Text(
            text = card.fullNumber.ifBlank { "—" },
            style = MaterialTheme.typography.titleMedium,
            color = if (card.type == "abx_student") Color.Black else Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp)
        )
    }
}

@Composable
internal fun ErrorBanner(icon: Int, text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(0.8f),
        shape    = RoundedCornerShape(12.dp),
        color    = MaterialTheme.colorScheme.errorContainer,
        tonalElevation = 0.dp,
        border   = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the text next to it carries the
                // message.
                Icon(
                    painter     = painterResource(icon),
                    contentDescription = null,
                    modifier    = Modifier.size(20.dp),
                    tint        = MaterialTheme.colorScheme.onError,
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}

// ─── Запись в Firestore ───────────────────────────────────────────────────────

internal fun updateCardInFirestore(
    card: TransportCard,
    info: NfcTagInfo,
    db: FirebaseFirestore,
    auth: FirebaseAuth,
    onComplete: (success: Boolean) -> Unit,
) {
    // If no user is signed in, the update fails at once and Firestore is not contacted.
    val uid = auth.currentUser?.uid ?: run { onComplete(false); return }

    // Only fields that the tag actually reported are added. For the two money values, the ruble
    // sign and all whitespace are removed and a comma becomes a dot before parsing. For example,
    // "1 234,50 ₽" becomes "1234.50" and then 123450 kopecks. A value that cannot be parsed leaves
    // its key out.
    val updateData = mutableMapOf<String, Any>().apply {
        info.plantain?.let { p ->
            p.balanceRubles?.let { s ->
                s.replace("₽", "").replace("\\s+".toRegex(), "").replace(",", ".")
                    .toDoubleOrNull()?.let { put("balanceKopecks", (it * 100).roundToLong()) }
            }
            p.lastPaymentDateStr?.let        { put("lastPaymentDate", it) }
            p.lastPaymentValueRubles?.let    { s ->
                s.replace("₽", "").replace("\\s+".toRegex(), "").replace(",", ".")
                    .toDoubleOrNull()?.let { put("lastPaymentKopecks", (it * 100).roundToLong()) }
            }
            p.onGroundTravelCount?.let  { put("onGroundCount", it) }
            p.subwayTravelCount?.let    { put("subwayCount", it) }
            p.lastDateStr?.let          { put("lastTravelDate", it) }
            // Unlike the balance and last payment, this value is stored as it is, with no
            // conversion to kopecks.
            p.lastTravelCostRubles?.let { put("lastTravelCost", it) }
            p.monthlyStartDate?.let     { put("monthlyStartDate", it) }
            p.monthlyEndDate?.let       { put("monthlyEndDate", it) }
        }
        // These two fields are added to every update, which is why a map of size 2 or less means
        // no card data was found.
        put("createdAt", FieldValue.serverTimestamp())
        put("isManual", false)
    }

    // Только служебные поля — данных с карты нет
    if (updateData.size <= 2) { onComplete(false); return }

    // This targets users/{uid}/cards/{card.id}. A Firestore update fails if that document does not
    // exist, and the failure listener then reports false.
    db.collection("users").document(uid).collection("cards").document(card.id)
        .update(updateData)
        .addOnSuccessListener { onComplete(true) }
        .addOnFailureListener  { onComplete(false) }
}
