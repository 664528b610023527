/*
 * Holds the entry form as one AuthUiState flow and calls Firebase Auth for sign-in, registration
 * and password reset. Each action first checks the fields and writes any errors into the state; it
 * stops there if there are errors, and otherwise sets isLoading and starts the Firebase task. The
 * task's completion listener clears isLoading, then calls the success or error callback given by
 * the screen. credentialsFromPasswordManager tracks whether the e-mail and password are still
 * exactly what the password manager filled in.
 */
package com.lanlaren.metroapp

import android.util.Patterns
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The e-mail form of the entry screen: sign in, register and password reset through Firebase Auth.
 * A field's error is cleared when the field is edited.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val auth: FirebaseAuth
) : ViewModel() {

    /**
     * The single source of the form's state; updates go through update { copy(...) }, so each
     * change is applied atomically to the latest value.
     */
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState

    /**
     * True while the e-mail and password are the ones the password manager filled in, so there is
     * nothing new to offer for saving.
     */
    var credentialsFromPasswordManager = false
        /**
         * Only this class changes it: it becomes true on autofill and false on any edit of the
         * e-mail or password.
         */
        private set

    /**
     * Typing in the e-mail field clears only that field's error, leaving other errors visible.
     */
    fun onEmailChange(value: String) {
        credentialsFromPasswordManager = false
        _uiState.update { it.copy(email = value, emailError = null) }
    }

    fun onPasswordChange(value: String) {
        credentialsFromPasswordManager = false
        _uiState.update { it.copy(password = value, passwordError = null) }
    }

    /**
     * Editing the confirmation field does not reset credentialsFromPasswordManager, since only the
     * e-mail and password are compared with what was autofilled.
     */
    fun onConfirmPasswordChange(value: String) =
        _uiState.update { it.copy(confirmPassword = value, confirmPasswordError = null) }

    /**
     * The flag is set after the update, because onEmailChange and onPasswordChange would otherwise
     * have cleared it.
     */
    fun onFilledByPasswordManager(email: String, password: String) {
        _uiState.update { it.copy(email = email, emailError = null, password = password, passwordError = null) }
        credentialsFromPasswordManager = true
    }

    fun switchToLogin() = switchTo(AuthMode.Login)

    fun switchToRegister() = switchTo(AuthMode.Register)

    /**
     * Switching modes keeps the e-mail and password but clears all errors and the confirmation, so
     * Register always starts with an empty confirm field.
     */
    private fun switchTo(mode: AuthMode) = _uiState.update {
        it.copy(mode = mode, emailError = null, passwordError = null, confirmPassword = "", confirmPasswordError = null)
    }

    /**
     * Both fields are checked before returning, so an empty e-mail and an empty password show both
     * errors at once.
     */
    fun login(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val state = _uiState.value
        val emailError = emailError(state.email)
        val passwordError = if (state.password.isEmpty()) "Введите пароль" else null
        _uiState.update { it.copy(emailError = emailError, passwordError = passwordError) }
        if (emailError != null || passwordError != null) return

        _uiState.update { it.copy(isLoading = true) }
        // The e-mail is trimmed but the password is sent as typed, because spaces may be part of a
        // password.
        auth.signInWithEmailAndPassword(state.email.trim(), state.password)
            .addOnCompleteListener { task ->
                _uiState.update { it.copy(isLoading = false) }
                // Firebase Task listeners added without an executor run on the main thread, so the
                // callbacks can update the UI directly.
                if (task.isSuccessful) {
                    onSuccess()
                } else {
                    val error = task.exception
                    // An unknown user and a wrong password both give the same message; other
                    // failures show Firebase's own text.
                    onError(
                        if (error is FirebaseAuthInvalidUserException || error is FirebaseAuthInvalidCredentialsException) {
                            "Неверная почта или пароль"
                        } else {
                            error?.localizedMessage ?: "Ошибка входа"
                        }
                    )
                }
            }
    }

    fun register(onSuccess: () -> Unit, onEmailExists: () -> Unit, onError: (String) -> Unit) {
        val state = _uiState.value
        val emailError = emailError(state.email)
        val passwordError = if (state.password.length < 6) "Пароль должен содержать минимум 6 символов" else null
        // The match is checked only when the password passes the length rule, so a short password
        // shows one error even if the confirmation also differs.
        val confirmError = if (passwordError == null && state.confirmPassword != state.password) "Пароли не совпадают" else null
        _uiState.update { it.copy(emailError = emailError, passwordError = passwordError, confirmPasswordError = confirmError) }
        if (emailError != null || passwordError != null || confirmError != null) return

        _uiState.update { it.copy(isLoading = true) }
        auth.createUserWithEmailAndPassword(state.email.trim(), state.password)
            .addOnCompleteListener { task ->
                _uiState.update { it.copy(isLoading = false) }
                when {
                    task.isSuccessful -> onSuccess()
                    // An e-mail that is already registered goes to its own callback instead of
                    // being shown as an error text.
                    task.exception is FirebaseAuthUserCollisionException -> onEmailExists()
                    else -> onError(task.exception?.localizedMessage ?: "Ошибка регистрации")
                }
            }
    }

    /**
     * Only the e-mail is checked; the password fields are left as they are.
     */
    fun resetPassword(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val email = _uiState.value.email
        val emailError = emailError(email)
        _uiState.update { it.copy(emailError = emailError) }
        if (emailError != null) return

        _uiState.update { it.copy(isLoading = true) }
        auth.sendPasswordResetEmail(email.trim())
            .addOnCompleteListener { task ->
                _uiState.update { it.copy(isLoading = false) }
                if (task.isSuccessful) onSuccess()
                else onError(task.exception?.localizedMessage ?: "Не удалось отправить письмо")
            }
    }

    private fun emailError(email: String): String? = when {
        email.isBlank() -> "Введите почту"
        !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> "Некорректная почта"
        else -> null
    }
}
