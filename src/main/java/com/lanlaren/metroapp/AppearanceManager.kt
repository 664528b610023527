/*
 * Keeps appearance settings in the private "app_settings" SharedPreferences and mirrors dynamic
 * colors and name translation in observable StateFlows. The flows start at fixed defaults, so
 * initDynamicColors and initTranslateNames must run before they show saved values. The set methods
 * write the preference and the flow together. Language is handled in separate steps: saveLanguage
 * persists it, and applyLanguage changes the default locale and the context's resources.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppearanceManager {
    // Ключи сохранения
    private const val PREFS_NAME = "app_settings"
    const val KEY_APP_THEME = "app_theme"
    const val KEY_APP_LANGUAGE = "app_language"
    const val KEY_TRANSLATE_NAMES = "translate_names"
    const val KEY_DYNAMIC_COLORS = "dynamic_colors"

    // Допустимые значения темы
    const val THEME_LIGHT = "light"
    const val THEME_DARK = "dark"
    const val THEME_ADAPTIVE = "adaptive"

    // Допустимые коды языков
    const val LANG_RU = "ru"
    const val LANG_EN = "en"
    const val LANG_ZH = "zh"

    private val _translateNames = MutableStateFlow(false)
    val translateNames = _translateNames.asStateFlow()

    // Состояние динамических цветов
    private val _dynamicColors = MutableStateFlow(true)
    val dynamicColors = _dynamicColors.asStateFlow()

    /**
     * Возвращает сохранённую тему приложения.
     * Если значение не задано — возвращает adaptive.
     */
    fun getSavedTheme(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The fallback after ?: only matters if a null string was stored, because a missing key
        // already yields adaptive.
        return prefs.getString(KEY_APP_THEME, THEME_ADAPTIVE) ?: THEME_ADAPTIVE
    }

    // ============================
    // УПРАВЛЕНИЕ ЦВЕТАМИ
    // ============================

    fun initDynamicColors(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // По умолчанию true
        _dynamicColors.value = prefs.getBoolean(KEY_DYNAMIC_COLORS, true)
    }

    fun setDynamicColors(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_DYNAMIC_COLORS, enabled).apply()
        _dynamicColors.value = enabled
    }

    fun initTranslateNames(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Reads "translate_toggle", one of the two keys that setTranslateNames writes.
        _translateNames.value = prefs.getBoolean("translate_toggle", false)
    }

    fun setTranslateNames(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Each edit is applied on its own, storing the same flag under "translate_toggle" and
        // under "translate_names", which is the value of KEY_TRANSLATE_NAMES.
        prefs.edit().putBoolean("translate_toggle", enabled).apply()
        prefs.edit().putBoolean("translate_names", enabled).apply()

        _translateNames.value = enabled
    }

    /**
     * Возвращает сохранённый язык приложения.
     * Если не задан — пытаемся подобрать системный (ru/en/zh), иначе "ru".
     */
    fun getSavedLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key falls back to the default locale as mapped by getSystemLanguage. Because
        // applyLanguage changes that default, the fallback follows the last applied language in
        // this process rather than the device setting.
        return prefs.getString(KEY_APP_LANGUAGE, getSystemLanguage()) ?: LANG_RU
    }

    /**
     * Сохраняет язык приложения.
     */
    fun saveLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_APP_LANGUAGE, language)
            .apply()
    }

    /**
     * Применяет выбранный язык сразу (до пересоздания Activity).
     */
    fun applyLanguage(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)

        // The configuration is copied and the copy is passed to updateConfiguration, rather than
        // mutating the live object.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * Maps the default locale's language to one of the three supported codes. Anything else, such
     * as "de" or "fr", becomes ru.
     */
    fun getSystemLanguage(): String {
        return when (Locale.getDefault().language) {
            "en" -> LANG_EN
            "zh" -> LANG_ZH
            else -> LANG_RU
        }
    }
}
