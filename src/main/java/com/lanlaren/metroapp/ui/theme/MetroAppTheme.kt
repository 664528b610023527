package com.lanlaren.metroapp.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import com.lanlaren.metroapp.AppearanceManager
import com.lanlaren.metroapp.ProvideSystemBarsColors
import com.lanlaren.metroapp.R
import com.lanlaren.metroapp.ThemeMode

/**
 * The app's Material theme. [themeMode] picks light or dark (SYSTEM follows the device). With
 * dynamic colours on (AppearanceManager) and Android 12+, the colours come from the wallpaper;
 * otherwise from the app's own palette. The system bars take the theme's surface colour.
 */
@Composable
fun MetroAppTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit
) {
    val dark = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val dynamicColors by AppearanceManager.dynamicColors.collectAsState()
    val context = LocalContext.current

    val colorScheme = when {
        dynamicColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme(
            primary = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_200),
            tertiary = colorResource(R.color.purple_500),
        )
        else -> lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_700),
            tertiary = colorResource(R.color.purple_700),
        )
    }

    MaterialTheme(colorScheme = colorScheme) {
        ProvideSystemBarsColors()
        content()
    }
}
