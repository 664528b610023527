/*
 * Makes every subclass activity use the app's chosen language by wrapping its base context before
 * it is attached.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // A saved choice wins; otherwise the system language is used if it is ru, en or zh, so
        // "de" becomes "en".
        val lang = prefs.getString(AppearanceManager.KEY_APP_LANGUAGE, null)
            ?: Locale.getDefault().language
                .lowercase()
                .let { if (it in listOf("ru", "en", "zh")) it else "en" }
        super.attachBaseContext(wrapWithLocale(newBase, lang))
    }
}
