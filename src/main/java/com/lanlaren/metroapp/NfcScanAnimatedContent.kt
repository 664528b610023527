/*
 * Builds the NFC scan screen shown inside an AnimatedVisibility: a miniature of the card, its
 * creation date for cards not added manually, a central status area and a cancel button. An
 * instance is invoked with the AnimatedVisibilityScope of the content it fills, and every input
 * arrives through the constructor.
 * The status area picks one of four views in priority order: NFC missing, NFC off, success, or the
 * tap prompt with an optional error banner. showSuccessAnimation and scanState are read during
 * composition, so writes to them elsewhere recompose this screen. visible, scope, activity and
 * onClose are only handed on to closeWithAnimation.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Composable для AnimatedVisibility
internal class NfcScanAnimatedContent(
    private val card: TransportCard,
    private val resources: Resources,
    private val packageName: String,
    private val isNfcAvailable: Boolean,
    private val isNfcEnabled: Boolean,
    private val context: Context,
    private val showSuccessAnimation: MutableState<Boolean>,
    private val scanState: MutableState<ScanState>,
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val onClose: () -> Unit,
    private val visible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The outer column fills the screen and stacks its children top to bottom. The weighted
        // Box below takes whatever height the fixed parts leave, which pushes the cancel row
        // toward the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(32.dp))
            // Width is 70% of the column's inner width, and height follows from the 1.62 ratio.
            // For example, 328 dp of available width gives a card about 230 dp wide and 142 dp
            // high.
            CardMiniature(
                card = card,
                resources = resources,
                packageName = packageName,
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .aspectRatio(1.62f)
            )
            Spacer(Modifier.height(16.dp))
            // Creation date, shown only for cards that were not added manually
            if (!card.isManual) {
                // A null createdAt skips the surface entirely, so only the surrounding spacers
                // remain.
                card.createdAt?.let { createdAt ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(0.8f),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        tonalElevation = 0.dp
                    ) {
                        NfcScanCreatedAt(createdAt = createdAt)
                    }
                }
            }
        Spacer(Modifier.height(32.dp))
        // weight(1f) hands this box the leftover vertical space. The status column inside is
        // centered in it, so the icons stay in the middle however much room the card and date
        // take.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Missing hardware is checked before the enabled flag, so a device without NFC
                // never shows the settings button.
                if (!isNfcAvailable) {
                    Image(
                        painter = painterResource(R.drawable.ic_nonfc),
                        contentDescription = null,
                        modifier = Modifier.size(96.dp),
                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.error)
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.nfc_not_supported),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                } else if (!isNfcEnabled) {
                    Image(
                        painter = painterResource(R.drawable.ic_nonfc),
                        contentDescription = stringResource(R.string.nfc_disabled),
                        modifier = Modifier.size(96.dp),
                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.error)
                    )
                    Spacer(Modifier.height(12.dp))
                    // Opens the system NFC settings. FLAG_ACTIVITY_NEW_TASK lets startActivity
                    // work even when context is not an Activity. isNfcEnabled is a constructor
                    // value, so this branch only changes when the screen is built again with a new
                    // flag.
                    Button(onClick = {
                        val intent = Intent(Settings.ACTION_NFC_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }) {
                        Text(stringResource(R.string.go_to_nfc_settings))
                    }
                } else {
                    // Reading .value here subscribes the composition to this state. Setting it to
                    // true elsewhere swaps the prompt for the success icon on the next
                    // recomposition.
                    if (showSuccessAnimation.value) {
                        // The transition exists only while the success branch is composed, so
                        // leaving the branch drops the animation.
                        val infiniteTransition = rememberInfiniteTransition("success")
                        // scale runs from 0.8 to 1.2 in 600 ms and then back, because of
                        // RepeatMode.Reverse, so one full pulse takes 1200 ms. At 96 dp the icon
                        // is drawn between about 77 dp and 115 dp, while its layout size stays 96
                        // dp.
                        val scale by infiniteTransition.animateFloat(
                            initialValue = 0.8f,
                            targetValue = 1.2f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(600, easing = FastOutSlowInEasing),
                                repeatMode = RepeatMode.Reverse
                            ), label = "scale"
                        )
                        Image(
                            painter = painterResource(R.drawable.ic_correct),
                            contentDescription = null,
                            modifier = Modifier
                                .size(96.dp)
                                .scale(scale),
                            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
                        )
                    } else {
                        // This is the waiting state: the NFC icon and the tap instruction stay
                        // visible whatever scanState holds.
                        Image(
                            painter = painterResource(R.drawable.ic_nfc),
                            contentDescription = null,
                            modifier = Modifier.size(96.dp),
                            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.nfc_tap_card_to_back),
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(16.dp))
                        // Only the three error states show a banner, and any other value,
                        // including null, leaves the space below the prompt empty. All three
                        // banners use the same info icon and differ only in their text.
                        when (scanState.value) {
                            ScanState.WrongCard -> ErrorBanner(R.drawable.ic_info, stringResource(R.string.wrong_card))
                            ScanState.NotRecognized -> ErrorBanner(R.drawable.ic_info, stringResource(R.string.card_not_recognized))
                            ScanState.Error -> ErrorBanner(R.drawable.ic_info, stringResource(R.string.scan_error))
                            else -> {}
                        }
                    }
                }
            }
        }
            // The cancel row sits outside the status branches, so it is shown in every state,
            // including no NFC and success.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Closing is delegated to closeWithAnimation, which receives the coroutine scope,
                // the visibility state, the activity and the onClose callback. The button itself
                // changes no state.
                Button(
                    onClick = {
                        closeWithAnimation(scope, visible, activity, onClose)
                    },
                    modifier = Modifier.height(42.dp),
                    shape = RoundedCornerShape(24.dp)
                ) {
                    Text(stringResource(R.string.cancel))
                }
            }
            // This spacer adds 16 dp below the button, on top of the outer column's 36 dp bottom
            // padding.
            Spacer(Modifier.height(16.dp))
        }
    }
}
