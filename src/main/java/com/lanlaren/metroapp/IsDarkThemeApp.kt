package com.lanlaren.metroapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.luminance

/** Whether the app's own theme (not only the system's) is dark: read from its background. */
@Composable
fun isDarkThemeApp(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f
