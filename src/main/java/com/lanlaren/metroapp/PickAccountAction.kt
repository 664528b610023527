package com.lanlaren.metroapp

import android.content.Context

internal class PickAccountAction(
    private val context: Context,
) {
    /**
     * A null result means no account came back; callers must handle it.
     */
    suspend operator fun invoke(): PasswordCredentials.Account? = PasswordCredentials.pick(context)
}

/** Lets the user pick a saved e-mail and password from the password manager; null when none was picked. */
suspend fun requestPasswordCredentials(context: Context): PasswordCredentials.Account? = PickAccountAction(context)()
