package com.lanlaren.metroapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs

// Lays the card styles out in a horizontal pager and reports the style of the current page.
@Composable
private fun CardStylePager(styles: List<String>, selectedStyle: String, onSelected: (String) -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val maxWidth = LocalConfiguration.current.screenWidthDp.dp
    val pageWidth = 260.dp
    // This centres the fixed page, for example 50dp each side on a 360dp screen.
    val contentPadding = ((maxWidth - pageWidth) / 2).coerceAtLeast(0.dp)
    val currentOnSelected = rememberUpdatedState(onSelected)
    // indexOf gives -1 for an unknown style, so the pager opens on the first page.
    val pagerState = rememberPagerState(initialPage = styles.indexOf(selectedStyle).coerceAtLeast(0)) { styles.size }
    LaunchedEffect(pagerState, styles) {
        // getOrNull skips a page index that falls outside a shrunk list. The updated state lets
        // this long-lived collector call the latest callback.
        snapshotFlow { pagerState.currentPage }.collect { styles.getOrNull(it)?.let(currentOnSelected.value) }
    }
    // The height of about 173dp is the card height at 1.62 aspect, with 8% headroom for the
    // largest scale.
    HorizontalPager(state = pagerState, modifier = modifier.fillMaxWidth().height(pageWidth / 1.62f * 1.08f), contentPadding = PaddingValues(horizontal = contentPadding), pageSize = PageSize.Fixed(pageWidth), pageSpacing = 16.dp) { page ->
        val scale = 1f + (1f - abs(pagerState.currentPage - page + pagerState.currentPageOffsetFraction).coerceIn(0f, 1f)) * 0.08f
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val style = styles[page]
            val onClick: () -> Unit = remember(scope, pagerState, page) { { scope.launch { pagerState.animateScrollToPage(page) } } }
            // The card scales from 0.92 on side pages up to about 0.99 on the centred page. At an
            // offset of half a page, the distance is 0.5, so scale is 1.04 × 0.92.
            CardStylePreview(style, Modifier.width(pageWidth).aspectRatio(1.62f).scale(scale * 0.92f).clickable(onClick = onClick))
        }
    }
}
