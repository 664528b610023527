package com.lanlaren.metroapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** "пересадка", "пересадки" or "пересадок" for [count], by the Russian plural rules. */
@Composable
fun transferWord(count: Int): String = stringResource(
    when {
        count % 10 == 1 && count % 100 != 11 -> R.string.transfer_one
        count % 10 in 2..4 && count % 100 !in 12..14 -> R.string.transfer_few
        else -> R.string.transfer_many
    }
)
