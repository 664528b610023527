/*
 * Lets app content draw behind the system bars and paints the status bar with the theme's surface
 * color, doing nothing when the view's context is not an Activity.
 */
package com.lanlaren.metroapp

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
fun ProvideSystemBarsColors() {
    val view = LocalView.current
    val context = view.context
    val activity = context as? Activity ?: return
    val color = MaterialTheme.colorScheme.surface
    // A surface brighter than half luminance counts as light, so white (luminance 1.0) yields true
    // and requests dark status bar icons.
    val isLight = color.luminance() > 0.5f

    SideEffect {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = color.toArgb()
        WindowInsetsControllerCompat(window, view).isAppearanceLightStatusBars = isLight
    }
}
