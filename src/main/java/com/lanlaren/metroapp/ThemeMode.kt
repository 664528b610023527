/*
 * Three theme choices, which ThemeManager stores as "light", "dark" and "adaptive".
 */
package com.lanlaren.metroapp

enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM
}
