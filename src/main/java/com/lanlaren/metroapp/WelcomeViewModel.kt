/*
 * Keeps the welcome screen's name field and saves it to the signed-in user's Firestore record. The
 * screen reads uiState and sends edits through onNameChange, which also clears any earlier name
 * error. saveName checks the trimmed name, marks saving, and then writes the name with a server
 * timestamp. The caller's onSuccess runs once the write succeeds; a failure clears isSaving and
 * sets the error.
 */
package com.lanlaren.metroapp

import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class WelcomeViewModel @Inject constructor(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore
) : ViewModel() {

    private val _uiState = MutableStateFlow(WelcomeUiState())
    val uiState: StateFlow<WelcomeUiState> = _uiState

    fun onNameChange(value: String) = _uiState.update { it.copy(name = value, nameError = null) }

    fun saveName(onSuccess: () -> Unit) {
        val name = _uiState.value.name.trim()
        // A name such as " a " trims to "a" (length 1), gets an error and never reaches Firestore.
        if (name.length < 2) {
            _uiState.update { it.copy(nameError = "Слишком короткое имя") }
            return
        }

        _uiState.update { it.copy(isSaving = true, error = null) }

        val uid = auth.currentUser?.uid
        if (uid == null) {
            _uiState.update { it.copy(isSaving = false, error = "Пользователь не найден") }
            return
        }

        // Keyed by the auth uid; set writes exactly these two fields, and the server fills
        // createdAt.
        firestore.collection("users").document(uid)
            .set(
                mapOf(
                    "name" to name,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { error ->
                _uiState.update {
                    // Uses a fixed message when the exception has no localized message.
                    it.copy(
                        isSaving = false,
                        error = error.localizedMessage ?: "Ошибка сохранения"
                    )
                }
            }
    }
}
