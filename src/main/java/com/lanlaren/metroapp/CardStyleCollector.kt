/*
 * Maps each emitted page index to a style and passes it to the latest onSelected callback; index 5
 * with three styles is skipped.
 */
package com.lanlaren.metroapp

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class CardStyleCollector(
    val styles: List<String>,
    val currentOnSelected: State<(String) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        styles.getOrNull(value)?.let { style ->
            currentOnSelected.value(style)
        }
    }
}
