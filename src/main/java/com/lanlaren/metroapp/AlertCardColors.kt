package com.lanlaren.metroapp

import androidx.compose.ui.graphics.Color

// Цвета и иконка плашки.
internal data class AlertCardColors(
    val container: Color,
    val onContainer: Color,
    val iconBg: Color,
    val iconTint: Color,
    val outline: Color,
    val iconRes: Int,
)
