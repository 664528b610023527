/*
 * Top-level helpers, exposed to Java as AppearanceManagerKt, that turn stored appearance values
 * into runtime state: a theme string into ThemeMode and a language code into the active locale.
 * updateAppLanguage applies the locale and then restarts the UI. initializeLanguage and
 * wrapWithLocale apply the saved or given language without a restart.
 */
@file:JvmName("AppearanceManagerKt")

package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import java.util.Locale

const val EXTRA_INTENTIONAL_RECREATE = "extra_intentional_recreate"

const val EXTRA_SKIP_OAUTH = "extra_skip_oauth"

/**
 * Only "light" and "dark" match, so "adaptive" and any unknown string fall to SYSTEM.
 */
fun String.toThemeMode(): ThemeMode = when (this) {
    AppearanceManager.THEME_LIGHT -> ThemeMode.LIGHT
    AppearanceManager.THEME_DARK -> ThemeMode.DARK
    else -> ThemeMode.SYSTEM
}

fun updateAppLanguage(context: Context, languageCode: String) {
    val locale = Locale(languageCode)
    Locale.setDefault(locale)

    val resources = context.resources
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    config.setLayoutDirection(locale)

    @Suppress("DEPRECATION")
    resources.updateConfiguration(config, resources.displayMetrics)

    // Inside MainActivity, recreation is left to recreateForLanguageChange. From any other
    // context, a new MainActivity is started carrying EXTRA_SKIP_OAUTH and
    // EXTRA_INTENTIONAL_RECREATE, and the calling activity, if any, is finished.
    val activity = context as? Activity
    if (activity is MainActivity) {
        activity.recreateForLanguageChange()
    } else {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the
            // activities of the existing task.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_SKIP_OAUTH, true)
            putExtra(EXTRA_INTENTIONAL_RECREATE, true)
        }
        context.startActivity(intent)
        activity?.finish()
    }
}

fun initializeLanguage(context: Context) {
    val lang = AppearanceManager.getSavedLanguage(context)
    AppearanceManager.applyLanguage(context, lang)
}

/**
 * A context whose resources use the given language; activities wrap their base context with it.
 */
fun wrapWithLocale(base: Context, lang: String): Context {
    val locale = Locale(lang)
    Locale.setDefault(locale)
    val config = Configuration(base.resources.configuration)
    config.setLocale(locale)
    config.setLayoutDirection(locale)
    return base.createConfigurationContext(config)
}
