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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

// ─── Состояния экрана ────────────────────────────────────────────────────────
private sealed interface ScanState {
    data object Waiting    : ScanState
    data object Detected   : ScanState  // NfcReader отдал state — читаем данные
    data object ReadError  : ScanState
    data object Success    : ScanState
    data object Error      : ScanState
}

// ─── Главный экран ───────────────────────────────────────────────────────────

@Composable
fun NfcScanScreen(
    card: TransportCard,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx      = LocalContext.current
    val activity = ctx as? Activity
    val db       = Firebase.firestore
    val auth     = Firebase.auth
    val scope    = rememberCoroutineScope()
    val resources = ctx.resources
    val packageName = ctx.packageName

    var scanState       by remember { mutableStateOf<ScanState>(ScanState.Waiting) }
    var showSuccessAnim by remember { mutableStateOf(false) }
    var visible         by remember { mutableStateOf(false) }

    /** Анимированное закрытие — вызывается при отмене или успехе */
    fun closeWithAnimation() {
        visible = false
        scope.launch {
            // 260 ms covers the exit animation (fade 180 ms, slide 200 ms), so the screen has
            // finished hiding before onClose runs.
            delay(260)
            // Errors from clearing or stopping the reader are swallowed so that onClose is always
            // reached.
            try {
                NfcReaderWithKeys.clearState()
                if (activity != null) NfcReaderWithKeys.stop(activity)
            } catch (_: Exception) {}
            onClose()
        }
    }

    // visible starts false and is switched on after the first composition, so AnimatedVisibility
    // plays its enter animation.
    LaunchedEffect(Unit) { visible = true }

    // The service and adapter are looked up once and kept across recompositions.
    val nfcManager  = remember { ctx.getSystemService(Context.NFC_SERVICE) as? NfcManager }
    val nfcAdapter  = remember { nfcManager?.getDefaultAdapter() }
    val isNfcAvail  = nfcAdapter != null
    // The && short-circuit means isEnabled is read only when an adapter exists.
    val isNfcOn     = isNfcAvail && nfcAdapter!!.isEnabled

    // Запуск NfcReaderWithKeys
    LaunchedEffect(Unit) {
        if (isNfcAvail && isNfcOn && activity != null) {
            NfcReaderWithKeys.start(activity)
        }
    }

    // Слушаем коллбеки NfcReader
    LaunchedEffect(isNfcOn) {
        // The effect is keyed on isNfcOn, so it restarts if that value changes on recomposition.
        if (!isNfcOn || !isNfcAvail) return@LaunchedEffect
        try {
            NfcReaderWithKeys.nfcState
                .filterNotNull()
                .collect { info ->
                    scanState = ScanState.Detected

                    // The shared state is reset right after a reading is taken, so that reading is
                    // handled once. filterNotNull skips the reset value and the collector waits
                    // for the next tag.
                    NfcReaderWithKeys.clearState()

                    if (info.plantain != null) {
                        updateCardInFirestore(card, info, db, auth) { success ->
                            if (success) {
                                scanState = ScanState.Success
                                showSuccessAnim = true
                                // The success text stays for 2 s, then the screen closes by
                                // itself.
                                scope.launch {
                                    delay(2_000)
                                    showSuccessAnim = false
                                    closeWithAnimation()
                                }
                            } else {
                                scanState = ScanState.Error
                            }
                        }
                    } else {
                        scanState = ScanState.ReadError
                    }
                }
        } catch (e: CancellationException) {
            // отмена эффекта — ничего не делаем
        } catch (e: Exception) {
            scanState = ScanState.Error
        }
    }

    // Остановка ридера при уходе с экрана
    DisposableEffect(Unit) {
        onDispose {
            // closeWithAnimation also stops the reader, so stop can run twice on a normal close.
            if (activity != null) NfcReaderWithKeys.stop(activity)
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color    = MaterialTheme.colorScheme.background,
    ) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(220)) + slideInVertically(tween(260)) { it / 8 },
            exit  = fadeOut(tween(180)) + slideOutVertically(tween(200)) { it / 8 },
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Спиннер только пока ждём NFC-метку
                if (scanState == ScanState.Waiting) CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))

                CardMiniature(
                    card        = card,
                    resources   = resources,
                    packageName = packageName,
                    modifier    = Modifier
                        .fillMaxWidth(0.8f)
                        .height(180.dp),
                )

                // Branch order matters: the NFC-off banner wins over every scan state, and the
                // error states are checked before showSuccessAnim.
                when {
                    // ── NFC выключен ──────────────────────────────────────────────
                    !isNfcAvail || !isNfcOn -> {
                        ErrorBanner(
                            R.drawable.error_nfc_off_foreground,
                            "NFC выключен. Включите его в настройках телефона.",
                        )
                        TextButton(
                            onClick  = { closeWithAnimation() },
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Закрыть") }
                    }

                    // ── NFC метка обнаружена, читаем данные ──────────────────────
                    scanState == ScanState.Detected -> {
                        Text(
                            "Чтение карты...",
                            style    = MaterialTheme.typography.titleMedium,
                            color    = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "Держите карту у задней панели телефона",
                            style    = MaterialTheme.typography.bodyLarge,
                            color    = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                    }

                    // ── Ошибка чтения данных (карта поднесена неверно) ────────────
                    scanState == ScanState.ReadError -> {
                        ErrorBanner(
                            R.drawable.error_reading_card_foreground,
                            "Не удалось прочитать данные карты.",
                        )
                        // The collector is still running, so returning to Waiting is enough for
                        // the next tag to be handled.
                        TextButton(
                            onClick = { scanState = ScanState.Waiting },
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Попробовать снова") }
                    }

                    // ── Ошибка записи ─────────────────────────────────────────────
                    scanState == ScanState.Error -> {
                        ErrorBanner(
                            R.drawable.error_reading_card_foreground,
                            "Не удалось обновить данные карты. Проверьте интернет.",
                        )
                        TextButton(
                            onClick = { scanState = ScanState.Waiting },
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Попробовать снова") }
                    }

                    // ── Успех ─────────────────────────────────────────────────────
                    showSuccessAnim -> {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "Данные получены",
                            style      = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            color      = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.height(4.dp))
                    }

                    // ── Ожидание NFC-метки ────────────────────────────────────────
                    else -> {
                        Text(
                            "Наведите карту на\nзадную панель телефона",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                    }
                }

                Spacer(Modifier.weight(1f))
                FilledTonalButton(
                    onClick = { closeWithAnimation() },
                    modifier = Modifier
                        .padding(bottom = 24.dp)
                        .fillMaxWidth(0.6f)
                        .height(48.dp),
                ) {
                    Text("Отменить")
                }
            }
        }
    }
}

// ─── Небольшие UI-компоненты ─────────────────────────────────────────────────

@Composable
private fun CardMiniature(
    card: TransportCard,
    resources: Resources,
    packageName: String,
    modifier: Modifier = Modifier,
) {
    val resId = drawableIdByName(card.type, resources, packageName)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline, RoundedCornerShape(20.dp))
    ) {
        // An id of 0 means no drawable was found, and the card type is shown as text instead.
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
                    .background(androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Text(card.type, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Text(
            text = card.fullNumber.ifBlank { "—" },
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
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
private fun ErrorBanner(icon: Int, text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(0.8f),
        shape    = RoundedCornerShape(12.dp),
        color    = MaterialTheme.colorScheme.errorContainer,
        tonalElevation = 0.dp,
        border   = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment     = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(MaterialTheme.colorScheme.error),
                contentAlignment = Alignment.Center,
            ) {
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

private fun updateCardInFirestore(
    card: TransportCard,
    info: NfcTagInfo,
    db: com.google.firebase.firestore.FirebaseFirestore,
    auth: com.google.firebase.auth.FirebaseAuth,
    onComplete: (success: Boolean) -> Unit,
) {
    // With no signed-in user nothing is written and the caller gets failure at once.
    val uid = auth.currentUser?.uid ?: run { onComplete(false); return }

    val updateData = mutableMapOf<String, Any>().apply {
        info.plantain?.let { p ->
            p.balanceRubles?.let { s ->
                s.replace("₽", "").replace("\\s+".toRegex(), "").replace(",", ".")
                    .toDoubleOrNull()?.let { put("balanceKopecks", (it * 100).toLong()) }
            }
            p.lastPaymentDateStr?.let        { put("lastPaymentDate", it) }
            // Same normalisation as the balance: "45,00 ₽" becomes 45.0 and is stored as 4500
            // kopecks.
            p.lastPaymentValueRubles?.let    { s ->
                s.replace("₽", "").replace("\\s+".toRegex(), "").replace(",", ".")
                    .toDoubleOrNull()?.let { put("lastPaymentKopecks", (it * 100).toLong()) }
            }
            // These values go into the map unchanged, with no conversion.
            p.onGroundTravelCount?.let  { put("onGroundCount", it) }
            p.subwayTravelCount?.let    { put("subwayCount", it) }
            p.lastDateStr?.let          { put("lastTravelDate", it) }
            p.lastTravelCostRubles?.let { put("lastTravelCost", it) }
            p.monthlyStartDate?.let     { put("monthlyStartDate", it) }
            p.monthlyEndDate?.let       { put("monthlyEndDate", it) }
        }
        // These two entries are always present, and the check below counts them, so another
        // unconditional put here would mean raising its threshold of 2.
        put("createdAt", FieldValue.serverTimestamp())
        put("isManual", false)
    }

    // Только служебные поля — данных с карты нет
    if (updateData.size <= 2) { onComplete(false); return }

    // Firestore update() fails when the document does not exist, so a missing
    // users/{uid}/cards/{card.id} ends in onComplete(false) and the Error state.
    db.collection("users").document(uid).collection("cards").document(card.id)
        .update(updateData)
        .addOnSuccessListener { onComplete(true) }
        .addOnFailureListener  { onComplete(false) }
}
