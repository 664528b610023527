/*
 * Defines the app's one full-width button in three styles (AppButtonStyle). A single content
 * lambda (spinner, or icon plus text) and one set of size, shape and padding values are built
 * once, then handed to whichever Material button the style selects. Every style therefore has the
 * same height, corners and content layout.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** The look of an [AppButton]: filled (the main action), tonal, or outlined. */
enum class AppButtonStyle { Filled, Tonal, Outlined }

/**
 * The app's full-width button. While [isLoading], a small spinner stands in for the text; [icon]
 * is a drawable shown before the text in its own colours.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    style: AppButtonStyle = AppButtonStyle.Filled,
    icon: Int? = null,
) {
    // A fixed height of 52 dp keeps the button the same size when the spinner replaces the text.
    val modifier = Modifier.fillMaxWidth().height(52.dp)
    val shape = RoundedCornerShape(12.dp)
    val padding = PaddingValues(horizontal = 16.dp)
    // Shared by all three Material buttons below, so loading and icon behaviour are the same in
    // every style.
    val content: @Composable RowScope.() -> Unit = {
        if (isLoading) {
            // LocalContentColor is read inside the button, so the spinner takes each style's text
            // colour, including the dimmed colour when disabled.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
        } else {
            if (icon != null) {
                // Color.Unspecified turns off tinting, so a multi-coloured drawable keeps its own
                // colours instead of taking the content colour.
                Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
                Spacer(Modifier.width(8.dp))
            }
            Text(text)
        }
    }
    // Only the container changes between styles; enabled, shape, padding and content are passed
    // the same way to each.
    when (style) {
        AppButtonStyle.Filled -> Button(onClick, modifier, enabled, shape = shape, contentPadding = padding, content = content)
        AppButtonStyle.Tonal -> FilledTonalButton(onClick, modifier, enabled, shape = shape, contentPadding = padding, content = content)
        AppButtonStyle.Outlined -> OutlinedButton(onClick, modifier, enabled, shape = shape, contentPadding = padding, content = content)
    }
}
