package com.lanlaren.metroapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the transport cards. The Firestore listener is removed in [onCleared].
 */
class TransportCardsViewModel : ViewModel() {

    /**
     * Raw list from the last snapshot or local reorder; read through cards, which hides a pending
     * deletion.
     */
    private val _cards = MutableStateFlow<List<TransportCard>>(emptyList())
    private val _pendingDeletion = MutableStateFlow<PendingCardDeletion?>(null)
    val pendingDeletion: StateFlow<PendingCardDeletion?> = _pendingDeletion

    // A card with a pending deletion stays hidden until the Firestore delete is committed
    // or the deletion is undone.
    val cards: StateFlow<List<TransportCard>> = combine(_cards, _pendingDeletion) { list, pending ->
        if (pending == null) list else list.filter { it.id != pending.cardId }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val firestore = Firebase.firestore
    private val auth = Firebase.auth

    private var listenerRegistration: ListenerRegistration? = null

    // Timer of the pending deletion
    private var deletionJob: Job? = null

    init {
        // Start the snapshot listener when the ViewModel is created
        startListening()
    }

    /**
     * The pending card's delete is issued before the listener is removed; nothing waits for its
     * result.
     */
    override fun onCleared() {
        // Commit a still-pending deletion before the ViewModel goes away.
        val pending = _pendingDeletion.value
        // Without this, a card hidden for undo would come back on the next launch, since it was
        // never deleted.
        if (pending != null) {
            deleteCardFromFirestore(pending.cardId)
        }
        super.onCleared()
        stopListening()
    }

    /**
     * Schedules deletion of a card with undo support.
     *
     * The card disappears from [cards] immediately. The actual Firestore delete
     * occurs only after [durationMs] elapses. Scheduling a new deletion while one
     * is pending commits the previous one immediately.
     */
    fun scheduleCardDeletion(cardId: String, durationMs: Long = 5000L) {
        // Commit any already-pending deletion immediately before queueing the next.
        val existing = _pendingDeletion.value
        // Only one deletion can be pending. The old timer is cancelled so it can't fire later, and
        // its card is deleted at once instead of being dropped.
        if (existing != null) {
            deletionJob?.cancel()
            deleteCardFromFirestore(existing.cardId)
        }
        _pendingDeletion.value = PendingCardDeletion(
            cardId = cardId,
            startedAtMs = System.currentTimeMillis(),
            durationMs = durationMs
        )
        deletionJob = viewModelScope.launch {
            delay(durationMs)
            val current = _pendingDeletion.value
            // Guards against a timer that outlives its deletion: after undo, or after another card
            // replaced it, the pending value no longer matches and nothing is deleted.
            if (current != null && current.cardId == cardId) {
                deleteCardFromFirestore(cardId)
                _pendingDeletion.value = null
            }
        }
    }

    /**
     * Cancels a pending card deletion. The card shows up in [cards] again.
     */
    fun undoCardDeletion() {
        deletionJob?.cancel()
        deletionJob = null
        _pendingDeletion.value = null
    }

    /** Fire-and-forget Firestore delete for a committed deletion. */
    private fun deleteCardFromFirestore(cardId: String) {
        // With no signed-in user nothing is deleted, and the card shows again once the pending
        // value is cleared.
        val uid = auth.currentUser?.uid ?: return
        firestore.collection("users").document(uid)
            .collection("cards").document(cardId)
            .delete()
    }

    fun startListening() {
        // Without a signed-in user no listener is attached and cards stays empty.
        val user = auth.currentUser ?: return
        val uid = user.uid
        // Removes any earlier registration so repeated calls never stack listeners that each push
        // into _cards.
        listenerRegistration?.remove()
        listenerRegistration = firestore.collection("users").document(uid)
            .collection("cards")
            .orderBy("orderIndex")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    return@addSnapshotListener
                }
                if (snap != null) {
                    val cards = snap.documents.mapNotNull { doc ->
                        parseCardDoc(doc)
                    }
                    // Push list into the flow.
                    viewModelScope.launch { _cards.value = cards }
                }
            }
    }

    fun updateCardsOrder(newOrder: List<TransportCard>) {
        // The local list is updated first so the new order shows at once, even when no user is
        // signed in and nothing is written.
        _cards.value = newOrder
        val uid = auth.currentUser?.uid ?: return
        val batch = firestore.batch()
        newOrder.forEachIndexed { index, card ->
            val ref = firestore.collection("users").document(uid)
                .collection("cards").document(card.id)
            // orderIndex is set to the list position, 0, 1, 2…, matching the orderBy in
            // startListening, so the next snapshot comes back in the same order.
            batch.update(ref, "orderIndex", index)
        }
        // All updates in the batch are applied together or not at all.
        batch.commit()
    }

    fun stopListening() {
        listenerRegistration?.remove()
        listenerRegistration = null
    }

    /**
     * Parses a Firestore document into a [TransportCard].
     *
     * Accepts both String and Number/Timestamp/Boolean field formats and falls
     * back to safe defaults for missing or unexpected values.
     */
    private fun parseCardDoc(doc: com.google.firebase.firestore.DocumentSnapshot): TransportCard {
        val id = doc.id
        val fullNumber = doc.getString("fullNumber") ?: ""
        val name = doc.getString("name") ?: "Транспортная карта"
        val suffix = doc.getString("suffix")
        // Numbers are truncated and numeric strings parsed: 12.9 gives 12, "1250" gives 1250, and
        // "abc" or a missing field gives 0.
        val balanceKopecks = when (val raw = doc.get("balanceKopecks")) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: 0L
            else -> 0L
        }
        val lastPaymentDate = doc.getString("lastPaymentDate")
        // Unlike the balance, a missing or unparseable value stays null instead of 0.
        val lastPaymentKopecks = when (val raw = doc.get("lastPaymentKopecks")) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull()
            else -> null
        }
        val type = doc.getString("type") ?: "standart"
        val onGroundCount = when (val raw = doc.get("onGroundCount")) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull() ?: 0
            else -> 0
        }
        val subwayCount = when (val raw = doc.get("subwayCount")) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull() ?: 0
            else -> 0
        }
        val lastTravelDate = doc.getString("lastTravelDate")
        val lastTravelCost = doc.getString("lastTravelCost")
        val monthlyStartDate = doc.getString("monthlyStartDate")
        val monthlyEndDate = doc.getString("monthlyEndDate")

        // A Timestamp or a parseable date string becomes display text; any other value gives null.
        val createdAtDate = when (val raw = doc.get("createdAt")) {
            is Timestamp -> raw.toDate().let { formatDateToDisplay(it) }
            is String -> parsePossibleDate(raw)?.let { formatDateToDisplay(it) }
            else -> null
        }

        // Only the string "true", in any case, counts as true; "1" or "yes" give false.
        val isManual = when (val raw = doc.get("isManual")) {
            is Boolean -> raw
            is String -> raw.equals("true", ignoreCase = true)
            else -> false
        }
        val notifications = when (val raw = doc.get("notify")) {
            is Boolean -> raw
            is String -> raw.equals("true", ignoreCase = true)
            else -> false
        }
        // Only a real Boolean is kept; a string value or a missing field gives null.
        val podorozhnik = doc.get("podorozhnik") as? Boolean

        return TransportCard(
            id = id,
            name = name,
            fullNumber = fullNumber,
            suffix = suffix,
            balanceKopecks = balanceKopecks,
            lastPaymentDate = lastPaymentDate,
            lastPaymentKopecks = lastPaymentKopecks,
            type = type,
            onGroundCount = onGroundCount,
            subwayCount = subwayCount,
            lastTravelDate = lastTravelDate,
            lastTravelCost = lastTravelCost,
            monthlyStartDate = monthlyStartDate,
            monthlyEndDate = monthlyEndDate,
            createdAt = createdAtDate,
            isManual = isManual,
            notificationsEnabled = notifications,
            podorozhnik = podorozhnik
        )
    }
}
