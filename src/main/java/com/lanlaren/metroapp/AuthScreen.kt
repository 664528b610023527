/*
 * Renders a combined login and registration screen whose mode, field values, errors and loading
 * flag all come from the view model's state flow. User edits go straight back to the view model.
 * The main button calls login or register, and on success may store the entered credentials before
 * calling the matching navigation callback. The first time login mode appears with an empty
 * password, the screen asks the system for saved credentials and feeds any result back into the
 * view model. Other sign-in choices, skip and the privacy link are only handed to the caller's
 * callbacks.
 */
package com.lanlaren.metroapp

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.launch

/**
 * Only the view model has a default, so callers must pass every callback. Each callback runs on
 * the main thread from a click or a finished coroutine.
 */
@Composable
fun AuthScreen(
    model: AuthViewModel = hiltViewModel(),
    onRegisterSuccess: () -> Unit,
    onLoginSuccess: () -> Unit,
    onSkip: () -> Unit,
    onYandexClick: () -> Unit,
    onGoogleClick: () -> Unit,
    onPrivacyClick: () -> Unit,
) {
    // Reading this delegate subscribes the whole screen, so every state emission recomposes it
    // with the newest mode, fields and errors.
    val state by model.uiState.collectAsState()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Set only by the register flow's email-exists callback. It shows the dialog at the bottom of
    // the screen until the user dismisses it or moves to login.
    var showEmailExists by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmVisible by remember { mutableStateOf(false) }
    // This is saveable, unlike the flags around it, so it survives a configuration change and the
    // credential prompt is not opened again after rotation.
    var autofillOpened by rememberSaveable { mutableStateOf(false) }
    // While true, every text field and the main button are disabled, so the user cannot type while
    // the credential call runs.
    var autofillPending by remember { mutableStateOf(false) }
    val showLogin = state.mode is AuthMode.Login

    // Disables input and hides the keyboard while the credential UI is showing.
    suspend fun <T> focusedAction(action: suspend () -> T): T {
        // The flag is set before focus is cleared so the fields are already disabled when the
        // keyboard closes.
        autofillPending = true
        focusManager.clearFocus(force = true); keyboard?.hide()
        // The finally block re-enables input even if the action throws or the coroutine is
        // cancelled, for example when the screen leaves composition.
        return try { action() } finally { autofillPending = false }
    }
    // The state is read when this is called, not when the coroutine runs. Later edits therefore do
    // not change what gets saved. If the credential call throws, onSaved is skipped.
    fun saveThen(onSaved: () -> Unit) {
        // This reads the flow directly instead of the collected state. The success callback runs
        // outside composition and needs the value at that moment.
        val current = model.uiState.value
        scope.launch { focusedAction { saveCredentials(context, current) }; onSaved() }
    }

    // Keyed on the mode, so every switch restarts this effect, cancels any earlier run and hides
    // both passwords again. The prompt needs three conditions: login mode, no earlier prompt and
    // an empty password. For example, if the prompt is dismissed, then the user goes to register
    // and back to login, no second prompt appears, because autofillOpened is already true.
    LaunchedEffect(showLogin) {
        passwordVisible = false; confirmVisible = false
        if (showLogin && !autofillOpened && model.uiState.value.password.isEmpty()) {
            autofillOpened = true
            // A null result leaves the fields unchanged. A result passes both values to the view
            // model, which the login success handler then asks whether saving can be skipped.
            focusedAction { requestPasswordCredentials(context) }?.let {
                model.onFilledByPasswordManager(it.email, it.password)
            }
        }
    }

    // imePadding comes before verticalScroll, so the scrollable area shrinks above the keyboard
    // and lower fields can still be scrolled into view.
    Column(
        modifier = Modifier.fillMaxSize().imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(64.dp))
        Text(
            if (showLogin) stringResource(R.string.login_mainText) else stringResource(R.string.welcome_mainText),
            fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (showLogin) stringResource(R.string.login_secondText) else stringResource(R.string.welcome_secondText),
            fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))

        // A supporting text slot is created only when an error exists, so the field keeps its
        // compact height when valid.
        OutlinedTextField(
            value = state.email,
            onValueChange = model::onEmailChange,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            enabled = !autofillPending,
            label = { Text(stringResource(R.string.login_emailLabel)) },
            isError = state.emailError != null,
            supportingText = state.emailError?.let {
                { Text(it, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
            },
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The trailing icon switches between plain and masked text. The flag is local and is
        // cleared on every mode change by the effect above.
        OutlinedTextField(
            value = state.password,
            onValueChange = model::onPasswordChange,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            enabled = !autofillPending,
            label = { Text(stringResource(R.string.login_passwordLabel)) },
            isError = state.passwordError != null,
            supportingText = state.passwordError?.let { { Text(it, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) } },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = { IconButton({ passwordVisible = !passwordVisible }) {
                Icon(if (passwordVisible) painterResource(R.drawable.logo_hided_password) else painterResource(R.drawable.logo_key), "")
            } },
            shape = RoundedCornerShape(12.dp),
        )
        // The confirmation field is part of the layout only in register mode, and it animates in
        // and out when the mode changes.
        AnimatedVisibility(!showLogin, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            OutlinedTextField(
                value = state.confirmPassword,
                onValueChange = model::onConfirmPasswordChange,
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                enabled = !autofillPending,
                label = { Text(stringResource(R.string.login_confirmPassword)) },
                isError = state.confirmPasswordError != null,
                supportingText = state.confirmPasswordError?.let { { Text(it, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) } },
                visualTransformation = if (confirmVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { IconButton({ confirmVisible = !confirmVisible }) {
                    Icon(if (confirmVisible) painterResource(R.drawable.logo_hided_password) else painterResource(R.drawable.logo_key), "")
                } },
                shape = RoundedCornerShape(12.dp),
            )
        }
        Spacer(Modifier.height(12.dp))

        // In login mode, credentials that came from the password manager are not saved again, and
        // the callback runs at once. Otherwise the callback runs after the save finishes. A
        // successful registration always saves first. Errors arrive as text and are shown as long
        // toasts.
        AppButton(
            text = if (showLogin) stringResource(R.string.login_entryButton)
                else stringResource(R.string.welcome_register),
            onClick = {
                keyboard?.hide()
                if (showLogin) model.login(
                    onSuccess = {
                        if (model.credentialsFromPasswordManager) onLoginSuccess()
                        else saveThen(onLoginSuccess)
                    },
                    onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() },
                ) else model.register(
                    onSuccess = { saveThen(onRegisterSuccess) },
                    onEmailExists = { showEmailExists = true },
                    onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() },
                )
            },
            enabled = !state.isLoading && !autofillPending,
            isLoading = state.isLoading,
        )
        // Changing the mode restarts the keyed effect, so the first move into login can open the
        // credential prompt.
        TextButton(onClick = { if (showLogin) model.switchToRegister() else model.switchToLogin() }) {
            Text(
                if (showLogin) stringResource(R.string.auth_no_account)
                else stringResource(R.string.welcome_login),
                textAlign = TextAlign.Center,
            )
        }
        // The reset option appears only in login mode. Success shows a fixed confirmation message,
        // and failure shows the error text from the view model.
        AnimatedVisibility(showLogin, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            TextButton(onClick = {
                model.resetPassword(
                    onSuccess = { Toast.makeText(context, context.getString(R.string.login_emailToReset), Toast.LENGTH_LONG).show() },
                    onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() },
                )
            }) { Text(stringResource(R.string.login_forgotPassword)) }
        }
        Spacer(Modifier.height(12.dp))

        // Both dividers have equal weight, so they split the space left by the centered label.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            HorizontalDivider(Modifier.weight(1f))
            Text(stringResource(R.string.auth_or), modifier = Modifier.padding(horizontal = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        // These two buttons only forward clicks to the caller. This screen handles no result from
        // them.
        AppButton(text = stringResource(R.string.welcome_google), onClick = onYandexClick,
            style = AppButtonStyle.Tonal, icon = R.drawable.logo_yandex)
        Spacer(Modifier.height(6.dp))
        AppButton(text = stringResource(R.string.sign_in_google), onClick = onGoogleClick,
            style = AppButtonStyle.Tonal, icon = R.drawable.ic_google)

        Spacer(Modifier.height(6.dp))
        val skipText = stringResource(R.string.welcome_skip)
        // Skip leaves authentication entirely through the caller's callback, without touching the
        // view model.
        AppButton(skipText, onClick = onSkip, style = AppButtonStyle.Outlined)
        Spacer(Modifier.height(20.dp))
        // Only the second string is tagged and coloured as the link.
        val annotated = buildAnnotatedString {
            append(stringResource(R.string.welcome_privacy1))
            pushStringAnnotation("privacy", "privacy")
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                append(stringResource(R.string.welcome_privacy2))
            }
            pop()
        }
        // The click handler ignores the offset, so a tap anywhere in the sentence, not only on the
        // tagged part, calls onPrivacyClick.
        ClickableText(
            annotated,
            style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center),
            onClick = { onPrivacyClick() },
        )
        Spacer(Modifier.height(32.dp))
    }

    // The confirm action closes the dialog and switches to login. This switch restarts the keyed
    // effect, so the usual credential prompt conditions apply. Cancel and outside taps only close
    // the dialog.
    if (showEmailExists) {
        AlertDialog(
            onDismissRequest = { showEmailExists = false },
            confirmButton = {
                TextButton(onClick = {
                    showEmailExists = false
                    model.switchToLogin()
                }) { Text(stringResource(R.string.welcome_login)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showEmailExists = false },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.auth_email_exists_title)) },
            text = { Text(stringResource(R.string.auth_email_exists_text)) },
        )
    }
}
