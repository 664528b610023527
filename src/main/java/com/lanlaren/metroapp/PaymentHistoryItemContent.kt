/*
 * Draws one payment history row of a lazy list as a swipe-to-dismiss item that deletes the entry
 * on an end-to-start swipe. The row is taken from items by index. A confirmed swipe first drops
 * the entry from historyItems, so the list updates at once. It then deletes the matching
 * users/currentUserId/payment_history document in coroutineScope. A failed delete is ignored, so
 * the local list and the stored data can differ.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private class PaymentHistoryItemContent(
    private val items: List<PaymentHistory>,
    private val coroutineScope: CoroutineScope,
    private val firestore: FirebaseFirestore,
    private val currentUserId: String,
    private val historyItems: MutableState<List<PaymentHistory>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val history = items[index]
        // The callback is rebuilt when the row's entry, scope, Firestore instance or user changes.
        val onToEnd = remember(history, coroutineScope, firestore, currentUserId) {
            { dismissValue: SwipeToDismissBoxValue ->
                val shouldDelete = dismissValue == SwipeToDismissBoxValue.EndToStart
                if (shouldDelete) {
                    // Removes every entry with this id, so entries that share the id disappear
                    // too.
                    historyItems.value = historyItems.value.filterNot { it.id == history.id }
                    coroutineScope.launch {
                        try {
                            firestore.collection("users").document(currentUserId)
                                .collection("payment_history").document(history.id)
                                .delete().await()
                        } catch (_: Exception) {
                            // Ошибка удаления игнорируется.
                        }
                    }
                }
                // Returning false for any other target rejects the change, so only end-to-start
                // swipes dismiss.
                shouldDelete
            }
        }
        val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = onToEnd)

        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = { },
            modifier = Modifier.fillMaxWidth(),
            enableDismissFromStartToEnd = false,
            enableDismissFromEndToStart = true
        ) {
            PaymentHistoryItem(history, Modifier.fillMaxWidth())
        }
    }
}
