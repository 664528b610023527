/*
 * Shows public-transport card fares loaded from Firestore. CardRatesScreen covers one card and
 * AllCardsRatesScreen covers every card type. Each screen keeps the selected type in Compose
 * state. A LaunchedEffect keyed on that type fetches the document `rates/<type>` and turns its
 * flat keys (`headerN`, `nameN-K`, `valueN-K`, with optional `_en` variants) into a list of
 * RateSection. Rendering then picks one of three states: the loading spinner, the "not found"
 * text, or the scrolling list of sections. The two private map helpers choose the English or the
 * plain value for each key.
 */
package com.lanlaren.metroapp

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/* ---------- базовые типы карт ---------- */

val cardRateTypes = listOf(
    "Подорожник" to "podoroznik",
    "Ученический" to "student",
    "Студенческий" to "abx_student",
    "Льготный" to "lgotniy",
    "ЕКП" to "ekp",
    "Стандартный" to "standart",
)

/**
 * Same pairs as cardRateTypes minus "standart", so the chip row on the all-cards screen never
 * offers that type. cardRateTypes still holds it so a card's label can be looked up.
 */
val allCardRateTypes = listOf(
    "Подорожник" to "podoroznik",
    "Ученический" to "student",
    "Студенческий" to "abx_student",
    "Льготный" to "lgotniy",
    "ЕКП" to "ekp",
)

/* ---------- Экран конкретной карты ---------- */

@Composable
fun CardRatesScreen(
    card: TransportCard,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val firestore = Firebase.firestore

    // локальное состояние анимации
    var visible by remember { mutableStateOf(false) }
    // visible starts false and flips to true after the first composition, so AnimatedVisibility
    // runs its enter transition instead of appearing already shown.
    LaunchedEffect(Unit) { visible = true }

    // True for a "standart" card whose podorozhnik flag is false or null. Such a card has no fare
    // type of its own, so the user must pick one.
    val needsTypePick = card.type == "standart" && card.podorozhnik != true
    // Recomputed only when the podorozhnik flag changes. "standart" is filtered out, so the dialog
    // can never hand back the type that caused the pick.
    val pickableTypes = remember(card.podorozhnik) {
        CardStyles.forPodorozhnik(card.podorozhnik).filter { it != "standart" }
    }
    // Keyed on the card's identity fields, so a different card resets the choice. A "standart"
    // card with podorozhnik == true reads the "podoroznik" fares. A card that needs a pick starts
    // at null, which loads nothing. Any other card uses its own type.
    var selectedType by remember(card.id, card.type, card.podorozhnik) {
        mutableStateOf(
            when {
                card.type == "standart" && card.podorozhnik == true -> "podoroznik"
                needsTypePick -> null
                else -> card.type
            }
        )
    }

    // Opens CardTypeSelectionDialog, which is only reachable through the chip shown when
    // needsTypePick is true.
    var showTypeDialog by remember { mutableStateOf(false) }

    // null means "nothing to show": either not loaded yet, no type chosen, or the load failed. An
    // empty list means the document had no sections.
    var ratesSections by remember { mutableStateOf<List<RateSection>?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    val settings = SettingsProvider(ctx)
    // Wraps the setting in a lambda, so the language is read each time a key is resolved during a
    // load. A language change does not start a new load, because the effect below is keyed only on
    // selectedType.
    val useEnglish = remember(settings) { { settings.isEnglish() } }

    /* ======== Загружаем тарифы ======== */
    LaunchedEffect(selectedType) {
        // Cleared first so the fares of the previously selected type are never shown under the new
        // label.
        ratesSections = null

        val type = selectedType
        // With no type chosen, the screen falls through to the "Тарифы не найдены" branch until
        // the user picks one. This return happens before the try, so the finally block does not
        // run.
        if (type == null) {
            isLoading = false
            return@LaunchedEffect
        }

        isLoading = true
        try {
            // The type key doubles as the Firestore document id. await suspends until the fetch
            // finishes, and a failure throws into the catch below.
            val doc = firestore.collection("rates").document(type).get().await()
            // A missing document yields an empty map, so the loop ends at once and ratesSections
            // becomes an empty list. That renders an empty scrolling column, not the "not found"
            // text.
            val data = doc.data ?: emptyMap<String, Any?>()

            val sections = mutableListOf<RateSection>()
            var g = 1

            // Groups must be numbered contiguously from 1. For example, if only "header2" and
            // "name2-1" exist, group 1 finds nothing and the loop stops before reaching group 2.
            while (true) {
                val header = data.getLocalizedCard("header$g", useEnglish())

                // Probes item indices 1 to 100, counting a plain or an `_en` name key, so a group
                // with no header still counts when it has items. For example, if "name1-3" exists
                // but "name1-1" does not, the group passes this check and the inner loop below
                // yields an empty item list.
                val hasAnyItem = (1..100).any { idx ->
                    val nameKey = "name$g-$idx"
                    data.containsKey(nameKey) ||
                            data.containsKey(nameKey + "_en")
                }

                if (header == null && !hasAnyItem) break

                val items = mutableListOf<RateItem>()
                // Items are read from index 1 and stop at the first missing name, so a gap ends
                // the group. With English off, an item stored only under `name1-2_en` resolves to
                // null here and also ends the group.
                var k = 1
                while (true) {
                    val name = data.getLocalizedCard("name$g-$k", useEnglish())
                    // Only string prices are kept. A value stored as a Firestore number becomes
                    // null.
                    val price = data["value$g-$k"] as? String
                    if (name == null) break
                    items += RateItem(name, price)
                    k++
                }

                // header may be null, so a section can have no title.
                sections += RateSection(header, items)
                g++
            }

            ratesSections = sections
        } catch (e: CancellationException) {
            // Another type picked or the screen closed: the new load or nothing follows, with no
            // error.
            throw e
        } catch (e: Exception) {
            // Reports any non-cancellation failure, such as a network or permission error, and
            // then falls back to the "not found" state.
            Toast.makeText(
                ctx,
                "Ошибка загрузки тарифов: ${e.localizedMessage}",
                Toast.LENGTH_LONG
            ).show()
            ratesSections = null
        } finally {
            // Runs on success, on failure and on cancellation, so the spinner never stays on after
            // a finished or abandoned load.
            isLoading = false
        }
    }

    /* ---------- Анимированное закрытие ---------- */
    fun closeWithAnimation() {
        // Setting visible to false starts the exit transition (fade 180 ms, slide 200 ms). The 260
        // ms delay outlasts both, so onClose runs only after the content has left. The coroutine
        // belongs to rememberCoroutineScope, so it is cancelled if this composable leaves the
        // composition first.
        visible = false
        scope.launch {
            delay(260)
            onClose()
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Enter and exit slide by one eighth of the content height: the content comes up from
        // below on entry and moves down on exit while fading.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(220)) +
                    slideInVertically(
                        animationSpec = tween(260),
                        initialOffsetY = { it / 8 }
                    ),
            exit = fadeOut(tween(180)) +
                    slideOutVertically(
                        animationSpec = tween(200),
                        targetOffsetY = { it / 8 }
                    )
        ) {
            Column(
                Modifier
                    .fillMaxSize()
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { closeWithAnimation() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                    Spacer(Modifier.width(8.dp))

                    // The label comes from cardRateTypes. For example, "abx_student" gives
                    // "Студенческий". A null selection gives null, so the chip falls back to
                    // "Выбрать тип карты". A type missing from the list shows "Тарифы".
                    val typeLabel = cardRateTypes.firstOrNull { it.second == selectedType }?.first
                    if (needsTypePick) {
                        AssistChip(
                            onClick = { showTypeDialog = true },
                            label = {
                                Text(
                                    typeLabel ?: "Выбрать тип карты"
                                )
                            },
                            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, null) }
                        )
                    } else {
                        Text(
                            typeLabel ?: "Тарифы",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Order matters: loading wins over a null list, so the "not found" text never
                // flashes while a fetch is running.
                when {
                    isLoading -> Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator() }

                    ratesSections == null -> Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Тарифы не найдены")
                    }

                    else -> {
                        // The `?: emptyList()` below is needed because ratesSections is a
                        // delegated property, which Kotlin cannot smart-cast after the null check.
                        // Unlike the all-cards screen, a non-null title is shown here even when it
                        // is blank.
                        Column(
                            Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp)
                        ) {

                            (ratesSections ?: emptyList()).forEach { section ->

                                section.title?.let { t ->
                                    Text(
                                        t,
                                        style = MaterialTheme.typography.titleMedium,
                                        modifier = Modifier.padding(vertical = 8.dp)
                                    )
                                }

                                section.items.forEach { rate ->
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(bottom = 8.dp),
                                        shape = RoundedCornerShape(12.dp),
                                        tonalElevation = 0.dp,
                                        color = MaterialTheme.colorScheme.surface,
                                        border = BorderStroke(
                                            1.dp,
                                            MaterialTheme.colorScheme.outlineVariant
                                        )
                                    ) {
                                        RateItemContent(rate)
                                    }
                                }
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                }
            }
        }

        // Applying a type updates selectedType, which restarts the LaunchedEffect and loads that
        // type's fares. An empty currentType stands for "nothing chosen yet".
        if (showTypeDialog) {
            CardTypeSelectionDialog(
                currentType = selectedType ?: "",
                onDismiss = { showTypeDialog = false },
                onApply = {
                    showTypeDialog = false
                    selectedType = it
                },
                cardList = pickableTypes
            )
        }
    }
}

/* ===== Экран "Тарифы" ===== */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AllCardsRatesScreen(
    onTabSelected: (Int) -> Unit,
    onFaqClick: () -> Unit,
) {
    val ctx = LocalContext.current
    val firestore = Firebase.firestore

    // Starts on the first chip's key and is not tied to any card, so the choice survives
    // recomposition but not leaving the composition.
    var selectedType by remember { mutableStateOf("podoroznik") }
    var ratesSections by remember { mutableStateOf<List<RateSection>?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // 🔥 язык
    val settings = SettingsProvider(ctx)
    // Same late-read language lambda as in CardRatesScreen. Switching language takes effect on the
    // next type change.
    val useEnglish = remember(settings) { { settings.isEnglish() } }

    /* ======== Загружаем тариф по типу ======== */
    LaunchedEffect(selectedType) {
        // Unlike CardRatesScreen, there is no null-type case here: every chip key is a document
        // id, so each selection fetches.
        isLoading = true
        ratesSections = null

        try {
            // Parses the same key layout with the same rules as CardRatesScreen: contiguous groups
            // from 1, a 100-index existence probe, and items that stop at the first missing name.
            val doc = firestore.collection("rates").document(selectedType).get().await()
            val data = doc.data ?: emptyMap<String, Any?>()
            val sections = mutableListOf<RateSection>()

            var g = 1
            while (true) {
                val header = data.getLocalizedAll("header$g", useEnglish())
                val hasAnyItem = (1..100).any { k ->
                    val nameKey = "name$g-$k"
                    data.containsKey(nameKey) || data.containsKey(nameKey + "_en")
                }

                if (header == null && !hasAnyItem) break

                val items = mutableListOf<RateItem>()
                var k = 1
                while (true) {
                    val name = data.getLocalizedAll("name$g-$k", useEnglish())
                    val price = data["value$g-$k"] as? String
                    if (name == null) break
                    items += RateItem(name, price)
                    k++
                }

                sections += RateSection(header, items)
                g++
            }

            ratesSections = sections
        } catch (e: CancellationException) {
            // Another type picked or the screen closed: the new load or nothing follows, with no
            // error.
            throw e
        } catch (e: Exception) {
            // A failure shows the same Toast and leaves the list null, so the "not found" text is
            // displayed.
            Toast.makeText(
                ctx,
                "Ошибка загрузки тарифов: ${e.localizedMessage}",
                Toast.LENGTH_LONG
            ).show()
            ratesSections = null
        } finally {
            // Also runs on cancellation when another chip is tapped, and the new run sets the flag
            // back to true at its start.
            isLoading = false
        }
    }

    Surface(
        Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(Modifier.fillMaxSize()) {

            // ===== верхняя панель с вкладками =====
            CardsTabHeader(
                selectedTab = 2,      // "Тарифы"
                onTabSelected = onTabSelected,
                onFaqClick = onFaqClick
            )

            Spacer(Modifier.height(12.dp))

            // ===== Чипы типов карт =====
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Tapping a chip sets selectedType and reloads. Tapping the already-selected chip
                // leaves the state unchanged, so nothing is fetched again.
                allCardRateTypes.forEach { (label, key) ->
                    FilterChip(
                        selected = selectedType == key,
                        onClick = { selectedType = key },
                        label = { Text(label) }
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            when {
                isLoading -> Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }

                ratesSections == null -> Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) { Text("Тарифы не найдены") }

                else -> Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                ) {
                    (ratesSections ?: emptyList()).forEach { section ->
                        section.title?.takeIf { it.isNotBlank() }?.let { t ->
                            Text(
                                t,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                        }
                        // A title that is null or blank is skipped just above, so groups made only
                        // of items start without a heading.
                        section.items.forEach { rate ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp),
                                shape = RoundedCornerShape(12.dp),
                                tonalElevation = 0.dp,
                                color = MaterialTheme.colorScheme.surface,
                                border = BorderStroke(
                                    1.dp,
                                    MaterialTheme.colorScheme.outlineVariant
                                )
                            ) {
                                RateItemContent(rate)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

/* ---------- helpers локализации ---------- */

// Для CardRatesScreen
private fun Map<String, Any?>.getLocalizedCard(
    key: String,
    isEnglish: Boolean
): String? {
    // Сначала пытаемся взять _en, если включён английский
    if (isEnglish) {
        // The `_en` value wins only when it is a non-blank string. For example, with `header1_en`
        // set to "" and `header1` set to "Проезд", English mode returns "Проезд".
        val enValue = this[key + "_en"] as? String
        if (!enValue.isNullOrBlank()) return enValue
    }

    // Если английского нет (или выключен язык) → fallback на обычный
    return this[key] as? String
}

// Для AllCardsRatesScreen (общие тарифы)
private fun Map<String, Any?>.getLocalizedAll(
    key: String,
    isEnglish: Boolean
): String? {
    // Same rule as getLocalizedCard: a non-blank `_en` string first, then the plain key. A value
    // that is not a string under either key gives null.
    if (isEnglish) {
        val en = this[key + "_en"] as? String
        if (!en.isNullOrBlank()) return en
    }
    return this[key] as? String
}
