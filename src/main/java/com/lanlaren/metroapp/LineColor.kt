package com.lanlaren.metroapp

import androidx.compose.ui.graphics.Color

/** The line's colour on screen: its dark colour in the dark theme. */
fun Line.displayColor(isDark: Boolean): Color =
    Color(android.graphics.Color.parseColor(if (isDark) darkColor else color))
