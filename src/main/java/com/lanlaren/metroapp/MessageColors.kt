/*
 * Bundles six Compose colors that together style one message's container, icon, outline and
 * action.
 */
package com.lanlaren.metroapp

import androidx.compose.ui.graphics.Color

data class MessageColors(
    val container: Color,
    val onContainer: Color,
    val iconBg: Color,
    val iconTint: Color,
    val outline: Color,
    val actionColor: Color
)
