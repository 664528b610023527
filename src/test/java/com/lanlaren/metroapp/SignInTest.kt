/*
 * Exercises registration, sign-in, the nickname and the account dialogs against the in-memory Auth
 * and Firestore that TestApp seeds, with single screens hosted in a bare ComponentActivity.
 * AuthScreen is driven through its AuthViewModel, whose uiState the tests read directly. Its
 * outcome callbacks append labels to an events list, so the order of success paths can be
 * asserted. idle() follows each action that reaches the fake services. The tests rely on the
 * seeded demo account and on a "users" collection keyed by uid.
 */
package com.lanlaren.metroapp

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanlaren.metroapp.ui.theme.MetroAppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Issue 5: e-mail sign-in and registration, the nickname, and the account actions of settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class SignInTest {
    @get:Rule(order = 0) val app = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is a getter, so each use reads the instance that TestApp reset before the test.
     */
    private val auth get() = FirebaseAuth.getInstance()

    private fun idle() {
        // The looper runs first so that callbacks posted to the main thread deliver their results,
        // and then Compose recomposes with them.
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
    }

    /**
     * Wraps AuthScreen in the light theme. The three outcome callbacks append fixed labels to
     * events, while the provider and privacy callbacks do nothing.
     */
    private fun showAuthScreen(model: AuthViewModel, events: MutableList<String>) = compose.setContent {
        MetroAppTheme(ThemeMode.LIGHT) {
            AuthScreen(
                model = model,
                onRegisterSuccess = { events += "registered" },
                onLoginSuccess = { events += "signed in" },
                onSkip = { events += "guest" },
                onYandexClick = {},
                onGoogleClick = {},
                onPrivacyClick = {},
            )
        }
    }

    @Test
    fun signsInAndRegistersWithEmail() {
        val events = mutableListOf<String>()
        val model = AuthViewModel(auth)
        showAuthScreen(model, events)

        // Register a new account; the same address again raises the "already in use" dialog.
        compose.onNodeWithText("Почта").performTextInput("new@metroapp.example")
        compose.onNodeWithText("Пароль").performTextInput("secret1")
        compose.onNodeWithText("Повторите пароль").performTextInput("secret1")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        idle()
        // Registering also signs the new account in, so currentUser already carries its address.
        assertEquals("new@metroapp.example", auth.currentUser?.email)
        assertEquals(listOf("registered"), events)

        // The fields still hold the same address and password, so the second registration meets
        // the account that now exists.
        compose.onNodeWithText("Зарегистрироваться").performClick()
        idle()
        compose.onNodeWithText("Почта уже используется").assertIsDisplayed()
        // The dialog's "sign in" switches to the sign-in form.
        compose.onNode(hasText("Войти") and hasAnyAncestor(isDialog())).performClick()
        idle()
        compose.onNodeWithText("Вход").assertIsDisplayed()
        // The password manager offers what registering saved, and it is not offered for saving again.
        assertEquals("new@metroapp.example", model.uiState.value.email)
        assertEquals("secret1", model.uiState.value.password)
        // Signing out first means the next success comes from the sign-in form, not from the
        // session that registering left behind.
        auth.signOut()
        compose.onNodeWithText("Войти").performClick()
        idle()
        assertEquals("new@metroapp.example", auth.currentUser?.email)
        assertEquals(listOf("registered", "signed in"), events)

        compose.onNodeWithText("Забыли пароль?").performClick()
        idle()
        // The reset result is shown as a toast, which is read through Robolectric's shadow.
        assertEquals("Письмо для сброса пароля отправлено на почту", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusesBadEmailAndPasswords() {
        val model = AuthViewModel(auth)
        // Sets all three fields and calls register with no-op callbacks. uiState is read straight
        // after the call with no idling, so the validation errors must be set before register
        // returns.
        fun register(email: String, password: String, confirm: String): AuthUiState {
            model.onEmailChange(email); model.onPasswordChange(password); model.onConfirmPasswordChange(confirm)
            model.register(onSuccess = {}, onEmailExists = {}, onError = {})
            return model.uiState.value
        }
        assertEquals("Введите почту", register("", "secret1", "secret1").emailError)
        assertEquals("Некорректная почта", register("anna@", "secret1", "secret1").emailError)
        assertEquals("Пароль должен содержать минимум 6 символов", register("a@b.example", "abc", "abc").passwordError)
        // Here the address is valid and the passwords are long enough but differ, so only the
        // confirm error is set and the earlier email error is cleared.
        val unmatched = register("a@b.example", "secret1", "secret2")
        assertEquals("Пароли не совпадают", unmatched.confirmPasswordError)
        assertNull(unmatched.emailError)
        // None of the invalid cases reached the service, so nobody is signed in.
        assertNull(auth.currentUser)

        // Sign-in refuses an empty password; a wrong one is reported by the service.
        model.switchToLogin()
        model.onEmailChange("demo@metroapp.example"); model.onPasswordChange("")
        model.login(onSuccess = {}, onError = {})
        assertEquals("Введите пароль", model.uiState.value.passwordError)
        val errors = mutableListOf<String>()
        model.onPasswordChange("wrong-1")
        model.login(onSuccess = {}, onError = { errors += it })
        // Unlike the empty-password check, a wrong password needs idle(), because its error comes
        // back from the fake Auth.
        idle()
        assertEquals(listOf("Неверная почта или пароль"), errors)
    }

    @Test
    fun savesTheNicknameAfterRegistering() {
        // The task is not awaited; the screen below reads this user as already signed up.
        auth.createUserWithEmailAndPassword("nick@metroapp.example", "secret1")
        var next = false
        compose.setContent {
            MetroAppTheme(ThemeMode.LIGHT) {
                WelcomeScreen(onNext = { next = true }, onSkip = {}, viewModel = WelcomeViewModel(auth, FirebaseFirestore.getInstance()))
            }
        }
        // One letter with spaces around it is judged too short, and the spaces stay in the field.
        compose.onNodeWithText("Ваше имя").performTextInput(" A ")
        compose.onNodeWithText("Продолжить").performClick()
        idle()
        compose.onNodeWithText("Слишком короткое имя").assertIsDisplayed()

        // Typing appends to the field, giving " A nna"; the saved "A nna" shows the name is
        // trimmed before saving.
        compose.onNodeWithText("Ваше имя").performTextInput("nna")
        compose.onNodeWithText("Продолжить").performClick()
        idle()
        assertTrue(next)
        // The result is read directly, without awaiting the task.
        val doc = FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid).get().result
        assertEquals("A nna", doc.getString("name"))
    }

    @Test
    fun changesPasswordAndDeletesTheAccount() {
        auth.signInWithEmailAndPassword("demo@metroapp.example", "demo123")
        val users = FirebaseFirestore.getInstance().collection("users")
        // A card subdocument under the demo user lets the test check that deletion also removes
        // nested data.
        users.document("demo-user").collection("cards").document("c1").set(mapOf("number" to "1234"))
        // Compose state picks which dialog is shown, and the dialogs write "" or "deleted" back
        // through their callbacks.
        var dialog by mutableStateOf("password")
        compose.setContent {
            MetroAppTheme(ThemeMode.LIGHT) {
                when (dialog) {
                    "password" -> ChangePasswordDialog(onDismiss = { dialog = "" })
                    "delete" -> DeleteAccountDialog(onDeleted = { dialog = "deleted" }, onDismiss = {})
                }
            }
        }
        // Changing the password takes two steps: the current password is confirmed first, then the
        // new-password fields appear.
        compose.onNodeWithText("Текущий пароль").performTextInput("demo123")
        compose.onNodeWithText("Продолжить").performClick()
        idle()
        compose.onNodeWithText("Новый пароль").performTextInput("abc")
        compose.onNodeWithText("Повторите пароль").performTextInput("abc")
        val change = hasText("Сменить пароль") and hasClickAction()
        compose.onNode(change).performClick()
        idle()
        compose.onNodeWithText("Пароль должен содержать минимум 6 символов").assertIsDisplayed()
        // Input appends, so the new field becomes "abcdef" while confirm is still "abc", which
        // gives the mismatch error.
        compose.onNodeWithText("Новый пароль").performTextInput("def")
        compose.onNode(change).performClick()
        idle()
        compose.onNodeWithText("Пароли не совпадают").assertIsDisplayed()
        // Confirm now also reads "abcdef", so the change succeeds and the dialog dismisses itself
        // with "".
        compose.onNodeWithText("Повторите пароль").performTextInput("def")
        compose.onNode(change).performClick()
        idle()
        assertEquals("", dialog)
        auth.signOut()
        // Signing in again with the new password shows that Auth stored it.
        assertTrue(auth.signInWithEmailAndPassword("demo@metroapp.example", "abcdef").isSuccessful)

        dialog = "delete"
        idle()
        // The acknowledgment row is clicked before Delete.
        compose.onNodeWithText("Я понимаю, что это действие нельзя отменить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        idle()
        assertEquals("deleted", dialog)
        assertNull(auth.currentUser)
        // The user document and its cards are both gone, and the old credentials no longer sign
        // in.
        assertTrue(users.document("demo-user").get().result.exists().not())
        assertTrue(users.document("demo-user").collection("cards").get().result.isEmpty)
        assertTrue(!auth.signInWithEmailAndPassword("demo@metroapp.example", "abcdef").isSuccessful)
    }

    @Test
    fun settingsRowsRenameAndSignOutToTheEntryScreen() {
        auth.signInWithEmailAndPassword("demo@metroapp.example", "demo123")
        compose.setContent {
            MetroAppTheme(ThemeMode.LIGHT) {
                val navController = rememberNavController()
                // A two-route graph lets sign-out be seen navigating to "entry".
                NavHost(navController, startDestination = "settings") {
                    composable("settings") { Column { SettingsAccountRows(navController) } }
                    composable("entry") { Text("entry screen") }
                }
            }
        }
        compose.onNodeWithText("Изменить имя").performClick()
        compose.onNodeWithText("Ваше имя").performTextInput("Пётр")
        compose.onNodeWithText("ОК").performClick()
        idle()
        // The name dialog closes once the name is saved, and the new name is read back from the
        // user's Firestore document.
        compose.onNodeWithText("Ваше имя").assertDoesNotExist()
        assertEquals("Пётр", FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid).get().result.getString("name"))

        compose.onNodeWithText("Выйти из аккаунта").performClick()
        // Sign-out asks for confirmation, then clears the Auth user and navigates to the entry
        // route.
        compose.onNodeWithText("Выйти").performClick()
        idle()
        assertNull(auth.currentUser)
        compose.onNodeWithText("entry screen").assertIsDisplayed()
    }
}
