package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay

/**
 * Covers the cards tab until the stored passcode is typed. A wrong code clears the input and says
 * so until the next digit; the right one turns the dots green and reports onUnlocked.
 */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    var input by remember { mutableStateOf("") }
    var state by remember { mutableStateOf(PinState.ENTERING) }

    LaunchedEffect(state) {
        if (state == PinState.CORRECT) {
            // A short pause lets the green dots show before the lock goes away.
            delay(150)
            onUnlocked()
        }
    }

    // The surface takes every touch, so the cards underneath cannot be reached through it.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(contentAlignment = Alignment.Center) {
            PasscodePad(
                title = stringResource(R.string.lock_title),
                message = stringResource(if (state == PinState.ERROR) R.string.wrong_passcode else R.string.lock_body),
                entered = input.length,
                state = state,
                onDigit = { digit ->
                    if (state != PinState.CORRECT && input.length < Passcode.LENGTH) {
                        input += digit
                        state = PinState.ENTERING
                        if (input.length == Passcode.LENGTH) {
                            state = if (Passcode.matches(context, input)) PinState.CORRECT else PinState.ERROR
                            if (state == PinState.ERROR) input = ""
                        }
                    }
                },
                onBackspace = { if (state != PinState.CORRECT) input = input.dropLast(1) },
            )
        }
    }
}
