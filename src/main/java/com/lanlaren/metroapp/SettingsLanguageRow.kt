/*
 * Draws a settings row with a "Language" label on the left and three 42 dp buttons on the right
 * for the codes "ru", "en" and "zh". A button is highlighted when selectedLanguage holds its code.
 * A click writes the code into that shared state, saves it through AppearanceManager, then calls
 * updateAppLanguage. Only the Russian button also switches name translation off, both in storage
 * and in the caller's translateNames state.
 */
package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun SettingsLanguageRow(textColor: State<Color>, context: Context, selectedLanguage: MutableState<String>, translateNames: MutableState<Boolean>) {
        Row(modifier = Modifier.fillMaxWidth().padding(all = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the label all leftover width, which pushes the button group to the
            // end while the group keeps its natural width.
            Column(modifier = Modifier.weight(weight = 1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = stringResource(R.string.language), color = textColor.value, style = MaterialTheme.typography.bodyLarge)
            }
            Row(modifier = Modifier.wrapContentWidth(), horizontalArrangement = Arrangement.spacedBy(space = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // remember(context) keeps the same click lambda across recompositions until
                // context changes, so LanguageButton is not handed a new callback each time.
                LanguageButton(
                    "RU",
                    selectedLanguage.value == "ru",
                    remember(context) 
        { {
            selectedLanguage.value = "ru"
                        AppearanceManager.saveLanguage(context, "ru")
                        
                        // Russian turns name translation off
                        AppearanceManager.setTranslateNames(context, false)
                        // The in-memory flag is cleared along with the saved one, so anything
                        // reading translateNames sees false at once without reloading settings.
                        translateNames.value = false
                        
                        // Called last, after the state and the saved setting both hold the new
                        // code.
                        updateAppLanguage(context, "ru")
        } },
                    Modifier.size(42.dp)
                )
                // EN and ZH leave translateNames alone, so after RU then EN it stays false until
                // changed elsewhere.
                LanguageButton(
                    "EN",
                    selectedLanguage.value == "en",
                    remember(context) 
        { {
            selectedLanguage.value = "en"
                        AppearanceManager.saveLanguage(context, "en")
                        updateAppLanguage(context, "en")
        } },
                    Modifier.size(42.dp)
                )
                LanguageButton(
                    "中文",
                    selectedLanguage.value == "zh",
                    remember(context) 
        { {
            selectedLanguage.value = "zh"
                        AppearanceManager.saveLanguage(context, "zh")
                        updateAppLanguage(context, "zh")
        } },
                    Modifier.size(42.dp)
                )
            }
        }
}
