/*
 * Draws the top row of the news list: a heading from a string resource and, only when showProgress
 * is set, a thin progress bar below it, then an 8dp gap. This class never starts or moves
 * progressAnim; it only reads the animatable's current value while composing.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class NewsHeaderItem(
    private val showProgress: Boolean,
    private val progressAnim: Animatable<Float, AnimationVector1D>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.app_news),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )

            if (showProgress) {

                // Reading progressAnim.value here makes the bar recompose as the animation runs.
                // coerceIn keeps overshoot inside the bar's range, so 1.2 draws as full and -0.1
                // draws as empty.
                LinearProgressIndicator(
                    progress = progressAnim.value.coerceIn(0f, 1f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .padding(horizontal = 6.dp),
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                // The gap is added only together with the bar.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
