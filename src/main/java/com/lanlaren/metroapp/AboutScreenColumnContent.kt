/*
 * Lays out the about screen as one centered, padded column. It shows a rounded logo, a bold title,
 * a pill-shaped version badge and a full-width notice card, with fixed spacers between them. The
 * class holds the version and update-date states and passes them on to AboutScreenVersionText.
 * That composable reads the states during composition, so a change to either one redraws the badge
 * text. Callers build the class with the two states and then call it like a composable function
 * through invoke.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AboutScreenColumnContent(
    private val fetchedVersion: MutableState<String>,
    private val fetchedUpdateDate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
    // A 32dp corner radius on a 112dp square rounds the corners without making a circle, which
    // would take a 56dp radius.
    Image(
        painter = painterResource(id = R.drawable.main_image),
        contentDescription = stringResource(R.string.about_logo),
        modifier = Modifier
            .size(112.dp)
            .clip(RoundedCornerShape(32.dp))
    )

    Spacer(modifier = Modifier.height(16.dp))

    Text(
        text = stringResource(R.string.about_metro_title),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold
    )

    Spacer(modifier = Modifier.height(8.dp))

    // The bare 50 here is a percentage, so each corner takes half the shorter side and the badge
    // stays pill-shaped at any text width.
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
    ) {
        // A new wrapper is built on each recomposition, and it gets the state objects themselves
        // rather than their current values.
        AboutScreenVersionText(fetchedVersion, fetchedUpdateDate)()
    }

    Spacer(modifier = Modifier.height(16.dp))

    // The card uses the error container colors and fills the column width, unlike the version
    // badge, which wraps its text.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
        modifier = Modifier.fillMaxWidth()
    ) {
        AboutScreenNoticeContent()
    }

        }
    }
}
