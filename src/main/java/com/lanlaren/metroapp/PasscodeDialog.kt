package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** What the passcode dialog is for: a new code, a changed one, or switching the lock off. */
internal enum class PasscodePurpose { CREATE, CHANGE, DISABLE }

private enum class PasscodeStep { CURRENT, CREATE, REPEAT }

/**
 * Full-screen passcode entry from the settings. Changing and switching off first ask for the
 * current code; a new code is typed twice and stored only when both match. onDone runs after the
 * change is saved.
 */
@Composable
internal fun PasscodeDialog(purpose: PasscodePurpose, onDismiss: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    var step by remember { mutableStateOf(if (purpose == PasscodePurpose.CREATE) PasscodeStep.CREATE else PasscodeStep.CURRENT) }
    var firstEntry by remember { mutableStateOf("") }
    var input by remember { mutableStateOf("") }
    var errorText by remember { mutableStateOf<Int?>(null) }

    fun complete(code: String) {
        when (step) {
            PasscodeStep.CURRENT -> when {
                !Passcode.matches(context, code) -> errorText = R.string.wrong_passcode
                purpose == PasscodePurpose.DISABLE -> {
                    Passcode.disable(context)
                    onDone()
                }
                else -> {
                    errorText = null
                    step = PasscodeStep.CREATE
                }
            }
            PasscodeStep.CREATE -> {
                errorText = null
                firstEntry = code
                step = PasscodeStep.REPEAT
            }
            PasscodeStep.REPEAT -> if (code == firstEntry) {
                Passcode.enable(context, code)
                onDone()
            } else {
                // A mismatch starts the new code over from its first entry.
                errorText = R.string.dont_match_passcode
                firstEntry = ""
                step = PasscodeStep.CREATE
            }
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box {
                IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
                }
                PasscodePad(
                    title = stringResource(
                        when (step) {
                            PasscodeStep.CURRENT ->
                                if (purpose == PasscodePurpose.DISABLE) R.string.confirm_disable_passcode else R.string.enter_passcode
                            PasscodeStep.CREATE -> R.string.create_passcode
                            PasscodeStep.REPEAT -> R.string.repeat_passcode
                        }
                    ),
                    message = stringResource(errorText ?: R.string.use_5_digits),
                    entered = input.length,
                    state = if (errorText != null && input.isEmpty()) PinState.ERROR else PinState.ENTERING,
                    onDigit = { digit ->
                        if (input.length < Passcode.LENGTH) {
                            input += digit
                            if (input.length == Passcode.LENGTH) {
                                val code = input
                                input = ""
                                complete(code)
                            }
                        }
                    },
                    onBackspace = { input = input.dropLast(1) },
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}
