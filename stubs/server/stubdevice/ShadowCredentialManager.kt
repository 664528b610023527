// Stand-in for the phone's password manager: the Credential Manager system service
// (android.credentials.CredentialManager), which Robolectric provides without any provider behind
// it, so its calls never answer. Written for this project; registered for every test and the start
// command in src/test/resources/robolectric.properties. Like a provider whose user always agrees,
// it keeps the passwords it is asked to save (in memory, for the process) and answers a request for
// passwords with the last one saved, or "no credential" when it has none. Other kinds of credential
// are refused.
package stubdevice

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class ShadowCredentialManager {

    @Implementation
    protected fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val id = request.credentialData.getString(KEY_ID)
        val password = request.credentialData.getString(KEY_PASSWORD)
        if (request.type != TYPE_PASSWORD || id == null || password == null) {
            executor.execute { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "only passwords are kept")) }
            return
        }
        synchronized(saved) {
            saved.removeAll { it.first == id }
            saved += id to password
        }
        executor.execute { callback.onResult(CreateCredentialResponse(Bundle())) }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val last = synchronized(saved) { saved.lastOrNull() }
        if (last == null || request.credentialOptions.none { it.type == TYPE_PASSWORD }) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no saved password")) }
            return
        }
        val data = Bundle().apply {
            putString(KEY_ID, last.first)
            putString(KEY_PASSWORD, last.second)
        }
        executor.execute { callback.onResult(GetCredentialResponse(Credential(TYPE_PASSWORD, data))) }
    }

    companion object {
        private const val TYPE_PASSWORD = "android.credentials.TYPE_PASSWORD_CREDENTIAL"
        private const val KEY_ID = "androidx.credentials.BUNDLE_KEY_ID"
        private const val KEY_PASSWORD = "androidx.credentials.BUNDLE_KEY_PASSWORD"

        /** Saved (id, password) pairs, oldest first. */
        private val saved = ArrayList<Pair<String, String>>()

        /** Tests: forget every saved password. */
        fun reset() = synchronized(saved) { saved.clear() }
    }
}
