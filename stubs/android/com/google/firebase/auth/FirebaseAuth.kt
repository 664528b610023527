/*
 * Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), written for this
 * project from the app's own call sites; no code of the real SDK. A sign-in service in memory, for
 * the process: e-mail accounts (password checked, at least 6 characters), Google sign-in by id token
 * (one account per token subject, or per e-mail when the token is a JWT carrying one), the current
 * user, auth-state listeners (called on the main thread when added and on each sign-in/out), and
 * user operations. Password change and account deletion need a sign-in or re-authentication in the
 * last 5 minutes of the phone's clock, else FirebaseAuthRecentLoginRequiredException. Results are real,
 * completed Tasks.
 *
 * Seed: when first created (getInstance()), and on resetForTests(), it loads the JSON file named by
 * the system property `metroapp.auth.seed`, if set: a list of accounts
 *   [ {"email": "anna@example.org", "password": "secret1", "uid": "u1", "displayName": "Anna"} ]
 * (uid and displayName may be left out). Nobody is signed in at the start.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    internal class Account(val uid: String, val email: String?, var password: String?, val displayName: String?) {
        var googleSubject: String? = null
    }

    private val lock = Any()
    private val accounts = ArrayList<Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private var signedInAt = 0L

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    init {
        loadSeed()
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val address = email.trim()
        if (!EMAIL.matches(address)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        if (find(address) != null) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        }
        checkStrength(password)
        signIn(Account(newUid(), address, password, null).also { accounts += it })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        attempt { signIn(checkPassword(email, password)) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt {
        signIn(
            when (credential) {
                is EmailAuthCredential -> checkPassword(credential.email, credential.password)
                is GoogleAuthCredential -> googleAccount(credential.idToken)
            },
        )
    }

    /** Succeeds for a known address (no mail is sent); fails with FirebaseAuthInvalidUserException otherwise. */
    fun sendPasswordResetEmail(email: String): Task<Void> = attemptVoid { find(email) ?: throw noUser() }

    fun signOut() {
        synchronized(lock) {
            if (currentUser != null) {
                currentUser = null
                notifyListeners()
            }
        }
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    internal fun reauthenticate(user: FirebaseUser, credential: AuthCredential): Task<Void> = attemptVoid {
        val account = when (credential) {
            is EmailAuthCredential -> checkPassword(credential.email, credential.password)
            is GoogleAuthCredential -> googleAccount(credential.idToken)
        }
        if (account !== user.account) {
            throw FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to this user.")
        }
        signedInAt = SystemClock.elapsedRealtime()
    }

    internal fun updatePassword(user: FirebaseUser, password: String): Task<Void> = attemptVoid {
        checkRecentLogin(user)
        checkStrength(password)
        user.account.password = password
    }

    internal fun delete(user: FirebaseUser): Task<Void> = attemptVoid {
        checkRecentLogin(user)
        accounts.remove(user.account)
        if (currentUser?.account === user.account) {
            currentUser = null
            notifyListeners()
        }
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(this, account)
        currentUser = user
        signedInAt = SystemClock.elapsedRealtime()
        notifyListeners()
        return SignInResult(user)
    }

    private fun checkPassword(email: String, password: String): Account {
        val account = find(email) ?: throw noUser()
        if (account.password == null || account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        return account
    }

    /** The account of a Google id token: by the token's subject, else its e-mail (linked), else a new one. */
    private fun googleAccount(idToken: String?): Account {
        if (idToken.isNullOrBlank()) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The Google id token is missing.")
        }
        val claims = runCatching {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))).asJsonObject
        }.getOrNull()
        fun claim(name: String) = claims?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        val subject = claim("sub") ?: idToken
        val email = claim("email")
        return accounts.firstOrNull { it.googleSubject == subject }
            ?: email?.let(::find)?.also { it.googleSubject = subject }
            ?: Account(newUid(), email, null, claim("name")).also { it.googleSubject = subject; accounts += it }
    }

    private fun checkRecentLogin(user: FirebaseUser) {
        if (user.account !in accounts) throw noUser()
        if (currentUser?.account !== user.account || SystemClock.elapsedRealtime() - signedInAt > RECENT_LOGIN_MILLIS) {
            throw FirebaseAuthRecentLoginRequiredException(
                "ERROR_REQUIRES_RECENT_LOGIN",
                "This operation is sensitive and requires recent authentication. Log in again before retrying this request.",
            )
        }
    }

    private fun checkStrength(password: String) {
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        }
    }

    private fun find(email: String): Account? = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun noUser() = FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

    private fun <T> attempt(block: () -> T): Task<T> = synchronized(lock) {
        try {
            Tasks.forResult(block())
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    private fun attemptVoid(block: () -> Unit): Task<Void> = synchronized(lock) {
        try {
            block()
            Tasks.forResult(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    private fun notifyListeners() = listeners.forEach(::post)

    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    private fun loadSeed() {
        val name = System.getProperty(SEED_PROPERTY)?.takeIf { it.isNotBlank() } ?: return
        val list = File(name).reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }.asJsonArray
        for (item in list) {
            val o = item.asJsonObject
            fun field(key: String) = o.get(key)?.takeIf { !it.isJsonNull }?.asString
            accounts += Account(field("uid") ?: newUid(), field("email"), field("password"), field("displayName"))
        }
    }

    companion object {
        const val SEED_PROPERTY = "metroapp.auth.seed"
        private const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        /** Tests: forget every account, the signed-in user and the listeners, then load the seed file again. */
        @JvmStatic
        fun resetForTests() = with(shared) {
            synchronized(lock) {
                listeners.clear()
                accounts.clear()
                currentUser = null
                loadSeed()
            }
        }

        private fun newUid() = (1..28).map { UID_CHARS.random() }.joinToString("")
    }
}
