/*
 * Saves and retrieves email/password pairs through the Android Credential Manager, logging every
 * outcome to FeedbackLogger. Both suspend functions first unwrap the given context to an Activity.
 * Without one they return false or null and never touch the manager. Each call creates a fresh
 * manager, rethrows coroutine cancellation so the caller's scope still ends, and turns credential
 * exceptions into a logged false or null.
 */
package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.CancellationException

object PasswordCredentials {

    /**
     * Pairs a saved entry's id, read as the email, with its password.
     */
    data class Account(val email: String, val password: String)

    /** Предлагает сохранить пару email/пароль в менеджер учётных данных. Возвращает false,
     *  если Activity недоступен или сохранение не удалось. */
    suspend fun save(context: Context, email: String, password: String): Boolean {
        val activity = context.findActivity() ?: return false
        return try {
            val manager = CredentialManager.create(activity)
            // The email becomes the credential id, so pick maps the id back into Account.email.
            val request = CreatePasswordRequest(id = email, password = password)
            manager.createCredential(activity, request)
            FeedbackLogger.log(activity, "PasswordCredentials", "password saved to credential manager")
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: CreateCredentialException) {
            FeedbackLogger.log(activity, "PasswordCredentials", "save skipped: ${error.type}")
            false
        }
    }

    /** Показывает диалог выбора сохранённого пароля. Возвращает null, если Activity недоступен,
     *  выбор не удался или выбранная запись не является паролем. */
    suspend fun pick(context: Context): Account? {
        val activity = context.findActivity() ?: return null
        return try {
            val manager = CredentialManager.create(activity)
            // Only a password option is requested, so other credential kinds are not asked for.
            val request = GetCredentialRequest(listOf(GetPasswordOption()))
            val result = manager.getCredential(activity, request)
            (result.credential as? PasswordCredential)?.let { Account(it.id, it.password) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: GetCredentialException) {
            FeedbackLogger.log(activity, "PasswordCredentials", "pick skipped: ${error.type}")
            null
        }
    }

    /**
     * Walks the chain of wrapper contexts through baseContext and returns the first Activity
     * found.
     */
    private fun Context.findActivity(): Activity? {
        var current: Context? = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        // The loop stops at a context that is not a wrapper; an application context, for example,
        // yields null here.
        return current as? Activity
    }
}
