/*
 * Builds the strip shown just below the status bar: a maintenance notice, an alert banner or an
 * advertisement, with an animated slide in and out when visibility changes. GlobalAdBar collects
 * state flows from AdViewModel and AlertViewModel and decides whether the bar is shown.
 * AdBarContent runs a 20-second countdown ring around a close button, swaps the banner for a
 * donation prompt after a final load failure, and starts the donation activity, whose result
 * triggers polling in AdViewModel. OutwardBottomCorners and AlertBarContent are drawing and layout
 * helpers that take all their input as parameters.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.delay

/**
 * Passed as adUnitId to the YandexBannerAd that AdBarContent creates.
 */
private const val AD_UNIT_GLOBAL = "YANDEX_AD_UNIT_ID"

/**
 * Универсальная метро-плашка, которая может переключаться между тремя состояниями:
 * 1. Реклама (если AdViewModel разрешает)
 * 2. Системный баннер (если передано сообщение)
 * 3. Скрыта (если всё выкл)
 */
@Composable
fun GlobalAdBar(
    adViewModel: AdViewModel,
    alertViewModel: AlertViewModel,
    maintenanceText: String? = null
) {
    // --- СОСТОЯНИЯ ---
    val isAdVisible by adViewModel.adVisible.collectAsState()
    // The ad branch needs all three flags; for example, with Firestore not yet loaded, the bar
    // stays hidden even when adsEnabled and isAdVisible are both true, unless there is maintenance
    // text or a banner message.
    val adsEnabled by adViewModel.adsEnabledForUser.collectAsState()
    val isFirestoreLoaded by adViewModel.isFirestoreLoaded.collectAsState()
    // The State object itself is kept so it can be handed to AnimatedBannerContent, while the
    // delegated bannerMessage below is read here only to compute showBar.
    val bannerMessageState = alertViewModel.bannerMessage.collectAsState()
    val bannerMessage by bannerMessageState

    // УСЛОВИЕ ПОКАЗА: если есть текст техработ ИЛИ баннер ИЛИ (Firestore загружен, реклама включена и видима)
    val showBar = (maintenanceText != null) ||
            (bannerMessage != null) ||
            (isFirestoreLoaded && adsEnabled && isAdVisible)

    // The screen's background colour, in which the bar's bottom corners are cut out.
    val bgColor = MaterialTheme.colorScheme.background

    // Status-bar insets are applied as padding and then consumed, so the bar starts below the
    // status bar and nested content does not add the same inset a second time.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .consumeWindowInsets(WindowInsets.statusBars)
    ) {
        // Анимация выезда
        AnimatedVisibility(
            visible = showBar,
            modifier = Modifier.fillMaxWidth(),
            enter = expandVertically(expandFrom = Alignment.Top),
            exit = shrinkVertically(shrinkTowards = Alignment.Top)
        ) {
            // Контент самой метро-плашки: техработы, иначе предупреждение, иначе реклама
            with(AnimatedBannerContent(maintenanceText, bannerMessageState, alertViewModel, adViewModel, bgColor)) {
                // invoke() is called on the object that AnimatedBannerContent returns, inside the
                // AnimatedVisibility content block, so it is composed only while the bar is
                // visible or animating.
                invoke()
            }
        }
    }
}

/**
 * Fills two corner pieces of the given colour at the top-left and top-right of a full-width canvas
 * whose height is also the arc radius. Each piece is the part of a radius-by-radius square that
 * lies outside a quarter circle. For example, with a height of 20dp at density 2, the radius is
 * 40px and each piece fits in a 40×40px square flush with its side edge.
 */
@Composable
internal fun OutwardBottomCorners(
    modifier: Modifier = Modifier,
    height: Dp,
    color: Color
) {
    Canvas(modifier = modifier
        .fillMaxWidth()
        .height(height)
    ) {
        // The corner radius equals the canvas height, so the arc touches the bottom edge exactly.
        val radius = height.toPx()
        val w = size.width

        // Левый угол
        val pathLeft = Path().apply {
            moveTo(0f, radius)
            lineTo(0f, 0f)
            // The circle is centred at (radius, 0); the arc runs from angle 180, at (0, 0), back
            // 90 degrees to (radius, radius), and the closing line to (0, radius) encloses the
            // lower-left area outside the circle.
            arcTo(Rect(0f, -radius, radius * 2, radius), 180f, -90f, false)
            lineTo(0f, radius)
            close()
        }
        drawPath(pathLeft, color)

        // Правый угол
        val pathRight = Path().apply {
            moveTo(w, radius)
            lineTo(w, 0f)
            // Mirror of the left corner: the circle is centred at (w − radius, 0), and the arc
            // runs from (w, 0) forward 90 degrees to (w − radius, radius).
            arcTo(Rect(w - radius * 2, -radius, w, radius), 0f, 90f, false)
            lineTo(w, radius)
            close()
        }
        drawPath(pathRight, color)
    }
}

/**
 * Lays out an alert as an icon, the message text and a close button; onClose is invoked only by a
 * tap on the small close circle.
 */
@Composable
internal fun AlertBarContent(
    message: MetroMessage,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 1. Иконка
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null because the message text beside the icon carries the
            // meaning.
            Icon(
                painter = painterResource(id = R.drawable.ic_info),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onError
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // 2. Текст уведомления
        Column(modifier = Modifier.weight(1f)) {
            // The body is cut to two lines with an ellipsis, so it cannot push the date below the
            // bar.
            Text(
                text = message.body,
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = message.formattedDate,
                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        // 3. Крестик (маленькая красная плашка)
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error)
                .clickable { onClose() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_close),
                contentDescription = "Закрыть",
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onError
            )
        }
    }
}

/**
 * Shown in place of the banner once the ad has failed for good; the whole row is one tap target,
 * and the caller supplies the size through modifier.
 */
@Composable
private fun SupportDonationFallback(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.tertiaryContainer)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_donate),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.onTertiaryContainer
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(id = R.string.support_title),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Shows the banner, or the fallback after a final failure, with a close button on top. Before the
 * countdown ends, a tap on that button opens the donation dialog; after it ends, the tap calls
 * hideAdForTwoMinutes. All flags are remembered, so they reset only when this composable leaves
 * composition and enters again.
 */
@Composable
internal fun AdBarContent(model: AdViewModel) {
    val context = LocalContext.current
    var timer by remember { mutableStateOf(0f) }
    var isClickableAfterTimer by remember { mutableStateOf(false) }
    var showDonationDialog by remember { mutableStateOf(false) }
    var showDonationFallback by remember { mutableStateOf(false) }
    val auth = remember { FirebaseAuth.getInstance() }
    val user = auth.currentUser
    // Remembered once at first composition; it is an empty string when there is no signed-in user
    // or the user has no email.
    val email = remember { user?.email ?: "" }
    val adsEnabled by model.adsEnabledForUser.collectAsState()

    // Keyed on Unit, so the countdown runs once per entry into composition and is not restarted by
    // recompositions.
    LaunchedEffect(Unit) {
        timer = 0f
        isClickableAfterTimer = false
        // The timer grows by 0.1 every 100ms, so it reaches 20 after about 200 steps, roughly 20
        // seconds; each step recomposes the progress arc.
        while (timer < 20f) { delay(100); timer += 0.1f }
        isClickableAfterTimer = true
    }
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    val bannerButtonBg = surfaceVariant.copy(alpha = 0.7f)

    // Receives the result of the donation activity launched from the dialog below.
    val donateLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                Toast.makeText(context, "Платёж принят! Отключаем рекламу...", Toast.LENGTH_SHORT).show()
                // A successful payment starts polling in the model, which reports back through
                // onDone or onTimeout.
                model.pollUntilAdsDisabled(
                    onDone = {
                        Toast.makeText(
                            context,
                            "Реклама отключена. Спасибо за поддержку!",
                            Toast.LENGTH_LONG
                        ).show()
                    },
                    onTimeout = {
                        Toast.makeText(
                            context,
                            "Обработка платежа затянулась — реклама отключится автоматически",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                )
            }
            // Result codes other than OK and CANCELED match no branch and produce no message.
            Activity.RESULT_CANCELED -> {
                Toast.makeText(context, "Платёж отменён", Toast.LENGTH_SHORT).show()            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart) {
        // Once onFinalFailure has set this flag, nothing here clears it, so the fallback stays
        // until the composable is recreated.
        if (showDonationFallback) {
            SupportDonationFallback(
                onClick = { showDonationDialog = true },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // The height passed is the numeric dp value, 80, not a pixel count.
            YandexBannerAd(
                adUnitId = AD_UNIT_GLOBAL,
                height = AdBarHeight.value.toInt(),
                modifier = Modifier.fillMaxSize(),
                onFinalFailure = { showDonationFallback = true }
            )
        }
        // The close button is declared after the banner, so it is drawn over it at the top-end
        // corner.
        Box(modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 8.dp, end = 8.dp)
            .size(26.dp)
            .clip(CircleShape)
            .background(bannerButtonBg)
            .clickable(enabled = true) {
                // The button stays enabled throughout; the timer flag only chooses between hiding
                // the ad and opening the dialog.
                if (isClickableAfterTimer) model.hideAdForTwoMinutes()
                else showDonationDialog = true
            },
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The ring grows clockwise from 12 o'clock; for example, a timer of 5 gives a
                // sweep of 5/20 × 360 = 90 degrees, and coerceIn caps it at a full circle if the
                // float sum goes slightly past 20.
                drawArc(
                    color = onSurfaceVariant,
                    startAngle = -90f,
                    sweepAngle = (timer / 20f).coerceIn(0f, 1f) * 360f,
                    useCenter = false,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            Icon(painter = painterResource(id = R.drawable.ic_close),
                contentDescription = "Закрыть",
                modifier = Modifier.size(14.dp),
                tint = onSurfaceVariant
            )
        }
    }
    // The dialog is composed outside the Box, so it does not depend on the banner layout.
    if (showDonationDialog) {
        SupportDeveloperDialog(
            adsEnabled = adsEnabled,
            textId = R.string.to_disable_ad,
            onDismiss = { showDonationDialog = false },
            onDonate = {
                showDonationDialog = false
                val userId = user?.uid ?: run {
                    // Without a signed-in user, the dialog is already closed and nothing is
                    // launched; the early return exits only this lambda.
                    Toast.makeText(context, "Необходима авторизация", Toast.LENGTH_SHORT).show()
                    return@SupportDeveloperDialog
                }

                val intent = Intent(context, YooMoneyDonationActivity::class.java).apply {
                    // The user id and the remembered email, which may be empty, are passed to the
                    // donation activity, and its result comes back to donateLauncher.
                    putExtra(YooMoneyDonationActivity.EXTRA_USER_ID, userId)
                    putExtra(YooMoneyDonationActivity.EXTRA_USER_EMAIL, email)
                }
                donateLauncher.launch(intent)
            }
        ) { }
    }
}

/**
 * AdBarContent passes this value to YandexBannerAd as the banner height.
 */
internal val AdBarHeight: Dp = 80.dp
internal val AdBarCornerRadius: Dp = 20.dp
