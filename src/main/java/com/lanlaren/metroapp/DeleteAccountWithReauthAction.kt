package com.lanlaren.metroapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The callbacks cover success, failure and required re-authentication. Only failure and
 * re-authentication clear isDeleting. Success leaves it set and hands off to onConfirm.
 */
internal class DeleteAccountWithReauthAction(
    private val context: Context,
    private val onConfirm: () -> Unit,
    private val isDeleting: MutableState<Boolean>,
    private val onReauthNeeded: () -> Unit
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        deleteUserAccountWithCheck(context, 
            {
                // Успешное удаление
                Toast.makeText(context, "Аккаунт успешно удален", Toast.LENGTH_SHORT).show()
                onConfirm()
            }, 
            { errorMessage ->
                // Ошибка удаления
                isDeleting.value = false
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            }, 
            {
                // Требуется повторная аутентификация
                isDeleting.value = false
                onReauthNeeded()
            }
        )
    }
}
