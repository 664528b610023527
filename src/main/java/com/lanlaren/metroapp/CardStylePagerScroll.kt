/*
 * Suspends until the pager finishes its animated scroll to the given page.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.pager.PagerState

suspend fun scrollCardStylePager(pagerState: PagerState, index: Int) {
    return pagerState.animateScrollToPage(index)
}
