/*
 * Renders a header with three toggle segments (cards, history and tariffs) and a round FAQ button
 * pinned to the top-right corner. The caller owns the selected index. Each segment is highlighted
 * when selectedTab equals its index 0, 1 or 2, and it reports that index through onTabSelected, so
 * the header keeps no state of its own.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun CardsTabHeader(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    onFaqClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Centering includes the 68dp end padding, so the segments sit 34dp left of true center,
        // clear of the 54dp button and its 10dp margin.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(end = 68.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Segments: first, middle, last
            ToggleSegmentButtonBig(
                stringResource(R.string.my_cards),
                true,
                false,
                selectedTab == 0,
                { onTabSelected(0) },
                90.dp
            )
            // Any selectedTab outside 0 to 2 leaves all three segments unselected.
            ToggleSegmentButtonBig(
                stringResource(R.string.history),
                false,
                false,
                selectedTab == 1,
                { onTabSelected(1) },
                90.dp
            )
            ToggleSegmentButtonBig(
                stringResource(R.string.tariffs),
                false,
                true,
                selectedTab == 2,
                { onTabSelected(2) },
                90.dp
            )
        }
        // Clip comes before background so the primary fill takes the rounded shape. The 40dp
        // corners exceed half the 54dp side, so the button comes out as a circle.
        IconButton(
            onClick = onFaqClick,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 10.dp)
                .size(54.dp)
                .clip(RoundedCornerShape(40.dp))
                .background(MaterialTheme.colorScheme.primary)
        ) {
            // The surfaceContainerLow tint contrasts with the primary fill, and the description
            // gives screen readers a label.
            Icon(Icons.Default.QuestionMark, contentDescription = "FAQ",
                tint = MaterialTheme.colorScheme.surfaceContainerLow,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
