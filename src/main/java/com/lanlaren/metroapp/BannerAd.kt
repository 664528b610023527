/*
 * Composable that shows a Yandex inline banner, with a rounded placeholder and a spinner until the
 * ad reports it has loaded. One BannerAdView is built per adUnitId, sized to the full screen width
 * in dp and the given height. DisposableEffect starts the first load and destroys the view on
 * dispose. The listener flips isLoaded to switch branches, and on a failed load it schedules a
 * delayed retry or, once retries run out, calls onFinalFailure.
 */
package com.lanlaren.metroapp

import android.util.Log
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * With 1, a failed first load schedules one retry, and a failure on that retry calls
 * onFinalFailure, so there are at most two loads per view.
 */
private const val BANNER_MAX_RETRIES = 1      // один повтор
private const val BANNER_RETRY_DELAY_MS = 5000L // через 5 секунд

@Composable
fun YandexBannerAd(
    adUnitId: String,
    height: Int = 160,
    modifier: Modifier = Modifier,
    onFinalFailure: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isLoaded by remember { mutableStateOf(false) }
    // Counts retries already scheduled; the listener both reads it and increments it.
    var attempt by remember { mutableStateOf(0) }

    // Keyed on adUnitId, so recomposition reuses this view and only a new unit id builds a fresh
    // one.
    val adView = remember(adUnitId) {
        val displayMetrics = context.resources.displayMetrics
        // Converts pixels to dp: for example, 1080 px at density 2.75 is 392.7, truncated to 392.
        val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
        val adSize = BannerAdSize.inlineSize(context, screenWidthDp, height)

        BannerAdView(context).apply {
            setAdSize(adSize)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // These callbacks write Compose state, so a successful load triggers recomposition
            // into the AndroidView branch.
            setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    isLoaded = true
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    // Adding 1 makes the attempt number 1-based in the log.
                    Log.e("BannerAd", "Failed (attempt ${attempt + 1}): ${error.description}")
                    if (attempt < BANNER_MAX_RETRIES) {
                        attempt++
                        scope.launch {
                            delay(BANNER_RETRY_DELAY_MS)
                            loadAd(AdRequest.Builder(adUnitId).build())
                        }
                    } else {
                        onFinalFailure()  // сообщаем об окончательной неудаче
                    }
                }

                override fun onAdClicked() {}
                override fun onImpression(impressionData: ImpressionData?) {}
            })
        }
    }

    // Runs once per adUnitId; onDispose destroys the view when the key changes or the composable
    // leaves.
    DisposableEffect(adUnitId) {
        adView.loadAd(AdRequest.Builder(adUnitId).build())
        onDispose { adView.destroy() }
    }

    // The view is attached only after onAdLoaded; until then the placeholder is shown.
    if (isLoaded) {
        AndroidView(factory = { _ -> adView }, modifier = modifier)
    } else {
        Box(
            modifier = modifier.background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(12.dp)
            ),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }
}
