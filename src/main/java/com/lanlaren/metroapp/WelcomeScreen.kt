/*
 * Shows the nickname form that follows registration, reading everything from WelcomeViewModel's
 * uiState and sending edits and the save back to it. Typing goes to onNameChange, Continue calls
 * saveName with onNext, and Skip goes straight to onSkip without touching the view model. While
 * isSaving is true the field and Continue are disabled, so the name cannot change mid-save and a
 * second save cannot be started.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * Asks a newly registered user for the name the app calls them by and saves it to users/{uid}.
 * [onNext] follows a successful save; [onSkip] leaves without one.
 */
@Composable
fun WelcomeScreen(
    onNext: () -> Unit,
    onSkip: () -> Unit,
    viewModel: WelcomeViewModel = hiltViewModel(),
) {
    // Recomposes on each new WelcomeUiState; the screen keeps no state of its own.
    val state by viewModel.uiState.collectAsState()

    // imePadding lifts the column above the on-screen keyboard, so the field and buttons stay
    // reachable while typing.
    Column(
        modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(64.dp))
        Text(
            stringResource(R.string.nickname_meeting),
            fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.nickname_secondText),
            fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        // A non-null nameError turns the field red and, through supportingText, shows its message
        // below it; when nameError is null the slot is left out.
        OutlinedTextField(
            value = state.name,
            onValueChange = viewModel::onNameChange,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            enabled = !state.isSaving,
            label = { Text(stringResource(R.string.nickname_nameField)) },
            isError = state.nameError != null,
            supportingText = state.nameError?.let { { Text(it) } },
            shape = RoundedCornerShape(12.dp),
        )
        // The message of a failed save, drawn between the field and the buttons; nothing is drawn
        // when error is null.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(12.dp))
        AppButton(
            text = stringResource(R.string.nickname_continue),
            onClick = { viewModel.saveName(onNext) },
            enabled = !state.isSaving,
            isLoading = state.isSaving,
        )
        Spacer(Modifier.height(6.dp))
        // Skip gets no enabled flag, so it is not tied to isSaving.
        AppButton(stringResource(R.string.welcome_skip), onClick = onSkip, style = AppButtonStyle.Outlined)
    }
}
