/*
 * Draws one page of a horizontal card pager. The page index selects a card from the shared list,
 * and that page's distance from the pager's scroll position sets an animated scale and a "current
 * page" flag. The flag decides the image variant, the border, whether a long press does anything,
 * and whether a balance or days-left badge appears. Images are looked up by drawable name at
 * runtime: first the blurred variant, then the plain type, then a text placeholder. invoke runs as
 * page content inside a PagerScope, and page must be a valid index into cards.value.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.content.res.Resources
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue

class TransportCardPagerItem(
    private val pagerState: PagerState,
    private val resources: Resources,
    private val packageName: String,
    private val pageWidthDp: Dp,
    private val cards: State<List<TransportCard>>,
    private val showReorderDialog: MutableState<Boolean>,
    private val context: Context,
    private val tutorialState: TutorialState
) {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun PagerScope.invoke(page: Int) {
        // Reading cards.value during composition means a page index past the list size throws, so
        // the pager's page count has to follow this list.
        val card = cards.value[page]

        // Distance, in pages, between this page and the pager's live position. For example, with
        // currentPage 2, fraction 0.25 and page 3, the result is |1 - 0.25| = 0.75.
        val pageOffset =
            ((page - pagerState.currentPage) - pagerState.currentPageOffsetFraction).absoluteValue

        // Scale is 1.08 at distance 0 and falls linearly to 1.0 at distance 1 or more. For
        // distance 0.75 it is 1 + 0.08 * 0.25 = 1.02. Animating it smooths jumps when currentPage
        // changes.
        val scale by animateFloatAsState(
            targetValue = 1f + (0.08f * (1f - pageOffset.coerceAtMost(1f)))
        )

        // The small threshold means a page counts as current only when almost settled. Mid-swipe
        // no page qualifies, so the border, badge and blurred image all drop away until scrolling
        // stops.
        val isCurrentPage = pageOffset < 0.03f

        val drawableName =
            if (isCurrentPage) "${card.type}_blured" else card.type

        // The code below treats a result of 0 as "no such drawable".
        val imageResId = drawableIdByName(
            drawableName,
            resources,
            packageName
        )

        val fallbackName = card.type
        // The plain type is used when the blurred variant is missing. On pages that are not
        // current, both lookups use the same name.
        val fallbackResId = drawableIdByName(
            fallbackName,
            resources,
            packageName
        )

        Box(
            Modifier
                .width(pageWidthDp)
                .aspectRatio(1.62f)
                .scale(scale)
                .graphicsLayer {
                    // Clipping in the graphics layer crops the image corners to the same 26dp
                    // shape the border draws.
                    shape = RoundedCornerShape(26.dp)
                    clip = true
                }
                .combinedClickable(
                    onClick = {
                        // положить действие по тапу, если нужно
                    },
                    onLongClick = {
                        if (isCurrentPage) {
                            // Only the settled page opens the reorder dialog; a long press on a
                            // side page does nothing.
                            showReorderDialog.value = true
                        }
                    }
                )
                .border(
                    width = if (isCurrentPage) 1.dp else 0.dp,
                    color = if (isCurrentPage)
                        MaterialTheme.colorScheme.outline
                    else
                        MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(26.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {

            // The order is blurred or plain variant, then plain type, then placeholder, so a card
            // type without any drawable still renders.
            if (imageResId != 0) {
                Image(
                    painter = painterResource(id = imageResId),
                    contentDescription = "Card ${card.type}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else if (fallbackResId != 0) {
                Image(
                    painter = painterResource(id = fallbackResId),
                    contentDescription = "Card ${card.type}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // fallback: простой placeholder + название типа
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        card.type,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // показываем только для текущей карты, добавленной не вручную
            if (isCurrentPage && !card.isManual) {
                val endDate = card.monthlyEndDate
                // A card counts as monthly only when its balance is exactly zero and it has an end
                // date. A zero balance without an end date is shown as a balance.
                val isMonthly = card.balanceKopecks == 0L && endDate != null
                // An unknown day count from daysUntilInclusive becomes 0, which puts the card in
                // the few-days-left state.
                val daysLeft = if (isMonthly) (daysUntilInclusive(endDate) ?: 0L) else null

                // Fewer than 3 days left turns the badge red. For example, 2 days is red and 3
                // days is not.
                val fewDaysLeft = (isMonthly && daysLeft != null && daysLeft < 3L)
                // Integer division drops the kopecks. For example, 12345 becomes 123.
                val balanceRub = card.balanceKopecks / 100
                // Balance cards go red below 6000 kopecks. For example, 5999 is red and 6000 is
                // not.
                val textIsRed = fewDaysLeft || (!isMonthly && card.balanceKopecks  < 6000L)

                val containerColor =
                    if (textIsRed) MaterialTheme.colorScheme.errorContainer
                    else MaterialTheme.colorScheme.secondaryContainer
                val textColor =
                    if (textIsRed) MaterialTheme.colorScheme.onErrorContainer
                    else MaterialTheme.colorScheme.onSecondaryContainer

                val labelText =
                    if (isMonthly) {
                        // Negative day counts are clamped to 0 so the plural lookup and the
                        // displayed number never go below zero.
                        val days = (daysLeft ?: 0L).coerceAtLeast(0L).toInt()
                        // days is passed twice: once to choose the plural form and once as the
                        // format argument.
                        context.resources.getQuantityString(R.plurals.days_left, days, days)
                    } else {
                        stringResource(R.string.balance_rub, balanceRub)
                    }

                // Badge sits in the top-end corner over the image. It is the element registered as
                // the tutorial's cards-info target.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .height(40.dp)
                        .wrapContentWidth()
                        .tutorialTarget(tutorialState, TutorialTarget.CARDS_INFO)
                        .clip(RoundedCornerShape(14.dp))
                        .background(containerColor)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.outlineVariant,
                            RoundedCornerShape(14.dp)
                        )
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = labelText,
                        color = textColor,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium)
                    )
                }
            }


            // A blank card number shows a dash instead, so the bottom-left line is never empty.
            Text(
                card.fullNumber.ifBlank { "—" },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp),
                // для abx_student чёрный текст номера, иначе белый
                color =
                    if (card.type == "abx_student")
                        Color.Black
                    else
                        Color.White,

                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
