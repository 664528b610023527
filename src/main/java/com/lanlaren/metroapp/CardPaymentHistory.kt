/*
 * Shows the signed-in user's transport-card payments as a live list with swipe-to-delete, and
 * fills that history in from the cards' own fields. When a uid is present, the first effect reads
 * every card once. It copies each card's current name and type into that card's history entries,
 * and adds an entry for the card's last payment or monthly pass when no matching one exists. The
 * second effect listens to the history collection and replaces items on each snapshot. Both
 * effects share the items and isLoading state with the UI, which shows a spinner, an empty message
 * or the list. Each row is drawn by PaymentHistoryItem with the two formatting helpers at the end.
 */
package com.lanlaren.metroapp

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes the tab index and callbacks only to hand them to CardsTabHeader; all shown data comes from
 * Firestore under users/{uid}. The opt-in covers the Material 3 swipe-to-dismiss APIs used on each
 * row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentHistoryScreen(
    selectedTab    : Int = 1,
    onTabSelected  : (Int) -> Unit,
    onFaqClick     : () -> Unit
) {
    val db    = Firebase.firestore
    val user  = Firebase.auth.currentUser
    // A signed-out user gives an empty uid, which both effects treat as nothing to load.
    val uid   = user?.uid.orEmpty()
    // Scope owned by this composable, used to launch the delete started from a row's swipe
    // callback.
    val scope = rememberCoroutineScope()

    // Rows currently shown; replaced as a whole by the snapshot listener and filtered locally when
    // a delete succeeds.
    var items        by remember { mutableStateOf<List<PaymentHistory>>(emptyList()) }
    // Starts true so the spinner shows until the first snapshot or error arrives; every exit path
    // of both effects sets it to false.
    var isLoading    by remember { mutableStateOf(true) }

    // Syncs card name/type into existing history entries and records missing payments from card data
    LaunchedEffect(uid) {
        // Without a uid no users path can be built, so loading ends at once and the empty-history
        // message is shown.
        if (uid.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }

        // One-shot read of all cards. The work below runs in Firestore callbacks, so this effect
        // returns immediately and never touches items itself; new or changed history documents
        // reach the screen through the snapshot listener.
        db.collection("users").document(uid)
            .collection("cards")
            .get()
            .addOnSuccessListener { cardsSnapshot ->
                cardsSnapshot.documents.forEach { cardDoc ->
                    val cardId         = cardDoc.id
                    val cardName       = cardDoc.getString("name")
                    // A missing type falls back to "standart", the same default the listener and
                    // the row image use, so comparisons with stored entries line up.
                    val cardType       = cardDoc.getString("type") ?: "standart"
                    val cardNumber= cardDoc.getString("fullNumber") ?: ""
                    val lastDate       = cardDoc.getString("lastPaymentDate")
                    // Zero stands for both a missing field and an explicit zero; the branch below
                    // treats either as no paid amount.
                    val lastKops       = cardDoc.getLong("lastPaymentKopecks") ?: 0L
                    val startDate= cardDoc.getString("monthlyStartDate")
                    val endDate  = cardDoc.getString("monthlyEndDate")

                    // Aligns every history entry of this card with the card's current name and
                    // type, adding only the differing fields to the update map.
                    db.collection("users").document(uid)
                        .collection("payment_history")
                        .whereEqualTo("cardId", cardId)
                        .get()
                        .addOnSuccessListener { histDocs ->
                            histDocs.documents.forEach { histDoc ->
                                val updates = mutableMapOf<String, Any>()

                                if (histDoc.getString("cardName") != cardName) {
                                    // A card without a name writes the same fallback label that
                                    // PaymentHistoryItem shows for a missing name.
                                    updates["cardName"] = cardName ?: "Транспортная карта"
                                }
                                if (histDoc.getString("cardType") != cardType) {
                                    updates["cardType"] = cardType
                                }

                                // Entries whose name and type already match get no write; the
                                // result of update is not observed.
                                if (updates.isNotEmpty()) {
                                    histDoc.reference.update(updates)
                                }
                            }
                        }

                    // Chooses which entry to record. If both monthly dates are present and the
                    // amount is 0, the card gets a monthly-pass entry. Otherwise, if there is a
                    // last date and a positive amount, it gets a payment entry. Example: start and
                    // end set with 5000 kopecks skips the first branch and logs a 5000-kopeck
                    // payment. A card with neither gets no new entry.
                    if (endDate != null && lastKops == 0L && startDate != null) {
                        db.collection("users").document(uid)
                            .collection("payment_history")
                            .whereEqualTo("cardId", cardId)
                            .whereEqualTo("paymentDate", startDate)
                            .whereEqualTo("monthlyEndDate", endDate)
                            .get()
                            .addOnSuccessListener { snap ->
                                if (snap.isEmpty) {
                                    // The monthly entry reuses the start date as paymentDate so it
                                    // sorts with ordinary payments. It stores 0 kopecks, so the
                                    // row shows the label rather than a sum.
                                    val m = hashMapOf<String, Any?>(
                                        "cardId"           to cardId,
                                        "cardName"         to cardName,
                                        "cardNumber"       to cardNumber,
                                        "cardType"         to cardType,
                                        "paymentDate"      to startDate,
                                        "paymentKopecks"   to 0L,
                                        "monthlyStartDate" to startDate,
                                        "monthlyEndDate"   to endDate,
                                        "timestamp"        to FieldValue.serverTimestamp()
                                    )
                                    // Added only when the query found no entry with the same card,
                                    // start date and end date, so running the effect again does
                                    // not duplicate it.
                                    db.collection("users").document(uid)
                                        .collection("payment_history")
                                        .add(m)
                                }
                            }
                    } else if (lastDate != null && lastKops > 0) {
                        // Matches on the exact amount as well as the date, so a different amount
                        // on the same date counts as a new payment and gets its own entry.
                        db.collection("users").document(uid)
                            .collection("payment_history")
                            .whereEqualTo("cardId", cardId)
                            .whereEqualTo("paymentDate", lastDate)
                            .whereEqualTo("paymentKopecks", lastKops)
                            .get()
                            .addOnSuccessListener { snap ->
                                if (snap.isEmpty) {
                                    // No monthly fields are stored here, so PaymentHistoryItem
                                    // shows this entry's positive amount.
                                    val m = hashMapOf<String, Any?>(
                                        "cardId"         to cardId,
                                        "cardName"       to cardName,
                                        "cardNumber"     to cardNumber,
                                        "cardType"       to cardType,
                                        "paymentDate"    to lastDate,
                                        "paymentKopecks" to lastKops,
                                        "timestamp"      to FieldValue.serverTimestamp()
                                    )
                                    // The timestamp value is a server placeholder that Firestore
                                    // replaces with the write time.
                                    db.collection("users").document(uid)
                                        .collection("payment_history")
                                        .add(m)
                                }
                            }
                    }
                }
            }
    }

    // Live updates of the payment history list
    LaunchedEffect(uid) {
        // Same guard as the sync effect, since each effect runs on its own when uid changes.
        if (uid.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }

        // The listener fires once with the current documents and again on each change, including
        // entries added or updated by the sync effect and deletions. It is removed when the screen
        // leaves or the user changes.
        val registration = db.collection("users")
            .document(uid)
            .collection("payment_history")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // On an error the list keeps its previous contents; only the spinner is
                    // cleared.
                    isLoading = false
                    return@addSnapshotListener
                }

                // A null snapshot gives an empty list. A document whose field read throws, for
                // example a field of the wrong type, is dropped instead of failing the whole list.
                val loaded = snap?.documents?.mapNotNull { doc ->
                    try {
                        // Defaults mirror the sync effect: missing card id, number and date become
                        // empty strings, and a missing type becomes "standart".
                        PaymentHistory(
                            id             = doc.id,
                            cardId         = doc.getString("cardId").orEmpty(),
                            cardName       = doc.getString("cardName"),
                            cardNumber= doc.getString("cardNumber").orEmpty(),
                            cardType       = doc.getString("cardType") ?: "standart",
                            paymentDate    = doc.getString("paymentDate").orEmpty(),
                            paymentKopecks = doc.getLong("paymentKopecks"),
                            monthlyStartDate= doc.getString("monthlyStartDate"),
                            monthlyEndDate  = doc.getString("monthlyEndDate"),
                            timestamp       = doc.get("timestamp")
                        )
                    } catch (_: Exception) {
                        null
                    }
                }.orEmpty()

                // Newest paymentDate first, whatever form the date was stored in; entries whose
                // date does not parse come last.
                items     = loaded.sortedWith(PaymentHistoryDateComparator())
                isLoading = false
            }
        try { awaitCancellation() } finally { registration.remove() }
    }

    // Header and content are both children of the Surface; the content column's 100.dp top padding
    // keeps the list below the header.
    Surface(modifier = Modifier.fillMaxSize()) {
        CardsTabHeader(
            selectedTab   = selectedTab,
            onTabSelected = onTabSelected,
            onFaqClick    = onFaqClick
        )

        Spacer(Modifier.height(24.dp))
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = 100.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier              = Modifier.fillMaxWidth(),
                verticalArrangement   = Arrangement.spacedBy(12.dp),
                horizontalAlignment   = Alignment.Start
            ) {
                // Spinner while loading, message when loaded but empty, list otherwise; weight(1f)
                // lets each branch take the column's remaining height.
                when {
                    isLoading -> {
                        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    items.isEmpty() -> {
                        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    painter            = painterResource(R.drawable.ic_history),
                                    contentDescription = null,
                                    modifier           = Modifier.size(72.dp),
                                    tint               = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    text  = stringResource(R.string.empty_history),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                        }
                    }
                    else -> {
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            contentPadding = PaddingValues(bottom = 16.dp),
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 16.dp)
                        ) {
                            // Keys rows by document id so each row's swipe state and animateItem
                            // placement stay with its entry when the list shrinks or reorders.
                            items(items, key = { it.id }) { item ->

                                val dismissState = rememberSwipeToDismissBoxState(
                                    confirmValueChange = {
                                        if (it == SwipeToDismissBoxValue.EndToStart) {
                                            // The Firestore delete runs asynchronously. The row is
                                            // filtered out of items only after the delete is
                                            // confirmed, and a failure only logs a warning.
                                            scope.launch {
                                                db.collection("users").document(uid)
                                                    .collection("payment_history")
                                                    .document(item.id)
                                                    .delete()
                                                    .addOnSuccessListener {
                                                        // Filters the items value current when the callback
                                                        // runs, so changes made since the swipe are kept.
                                                        items = items.filter { p -> p.id != item.id }
                                                    }
                                                    .addOnFailureListener { err ->
                                                        Log.w("CardDetails", "Delete payment failed", err)
                                                    }
                                            }
                                            // Accepts the end-to-start dismissal at once, letting
                                            // the row slide away before the delete finishes; every
                                            // other target value returns false.
                                            true
                                        } else false
                                    }
                                )
                                // Only end-to-start swipes are enabled, matching the confirm
                                // callback. The red background with the end-aligned delete icon is
                                // revealed as the row slides left.
                                SwipeToDismissBox(
                                    modifier = Modifier.animateItem(),
                                    state = dismissState,
                                    backgroundContent = {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .background(Color.Red)
                                                .padding(horizontal = 16.dp),
                                            contentAlignment = Alignment.CenterEnd
                                        ) {
                                            Icon(
                                                painter = painterResource(R.drawable.ic_delete),
                                                contentDescription = null,
                                                tint = Color.White
                                            )
                                        }
                                    },
                                    enableDismissFromStartToEnd = false,
                                    enableDismissFromEndToStart = true
                                ) {
                                    PaymentHistoryItem(item)
                                }
                                Spacer(Modifier.height(16.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}


/**
 * Draws one history row: card name, formatted date, the amount or a label, and a preview image
 * picked by card type.
 */
@Composable
internal fun PaymentHistoryItem(item: PaymentHistory, modifier: Modifier = Modifier) {
    val context         = LocalContext.current
    // When parsing gives null, formatDateToDisplay also returns null and the row shows a dash.
    val paymentDate        = parsePossibleDate(item.paymentDate)
    val dateText        = formatDateToDisplay(paymentDate)
    // Monthly passes without a paid amount show a label instead of a sum
    val amount : String? = if (item.monthlyEndDate != null && (item.paymentKopecks ?: 0L) == 0L) {
        // Monthly pass with no paid amount. Example: monthlyEndDate set and paymentKopecks null or
        // 0 gives null, so the label is shown.
        null
    } else if ((item.paymentKopecks ?: 0L) > 0L) {
        "+${formatKopecksToRublesInt(item.paymentKopecks)}"
    } else {
        // Reached for entries without a monthly end date whose amount is null or not positive;
        // they also get the label. Example: 15050 kopecks takes the branch above and gives
        // "+150₽".
        null
    }
    // Types not listed, including unexpected strings, fall back to the standard card image.
    val cardImageRes: Int = when (item.cardType) {
        "standart"    -> R.drawable.standart
        "student"     -> R.drawable.student
        "abx_student" -> R.drawable.abx_student
        "ekp"         -> R.drawable.ekp
        "podoroznik"  -> R.drawable.podoroznik
        "lgotniy"     -> R.drawable.lgotniy
        else          -> R.drawable.standart
    }

    Surface(
        modifier     = modifier.fillMaxWidth(),
        shape        = RoundedCornerShape(16.dp),
        color        = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        border       = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Text takes 60% of the width at the start while the preview sits at the top end of
            // the same Box, so the two share the row without a Row.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .align(Alignment.CenterStart)
            ) {
                // The same fallback label that the sync effect writes when a card has no name.
                Text(
                    text       = item.cardName ?: "Транспортная карта",
                    fontWeight = FontWeight.Bold,
                    maxLines   = 1,
                    overflow   = TextOverflow.Ellipsis,
                    style      = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(4.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.secondaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter            = painterResource(R.drawable.ic_calendar),
                            contentDescription = null,
                            modifier           = Modifier.size(18.dp),
                            tint               = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text  = dateText ?: "—",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(Modifier.height(4.dp))

                if (amount != null) {
                    Text(
                        text       = amount,
                        fontWeight = FontWeight.Bold,
                        color      = MaterialTheme.colorScheme.primary,
                        style      = MaterialTheme.typography.headlineMedium
                    )
                } else {
                    // Shown for every null amount, whether it is a monthly pass or an entry
                    // without a positive sum.
                    Text(
                        text       = stringResource(R.string.history_lgotny),
                        fontWeight = FontWeight.Bold,
                        color      = MaterialTheme.colorScheme.primary,
                        style      = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // At 100.dp wide with a 1.62 ratio, the preview is about 62.dp tall; Crop fills that
            // frame from the card image.
            Box(
                Modifier
                    .width(100.dp)
                    .aspectRatio(1.62f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .align(Alignment.TopEnd)
            ) {
                Image(
                    painter            = painterResource(cardImageRes),
                    contentDescription = "Card preview",
                    contentScale       = ContentScale.Crop,
                    modifier           = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Converts kopecks to whole rubles by integer division and drops the remainder: 15050 gives
 * "150₽", 99 gives "0₽", and null also gives "0₽".
 */
private fun formatKopecksToRublesInt(kopecks: Long?): String {
    if (kopecks == null) return "0₽"
    val rub = kopecks / 100
    return "$rub₽"
}

internal fun formatDateToDisplay(date: Date?): String? {
    if (date == null) return null
    // A new formatter is built on each call, using the device locale, as day.month.year with
    // 24-hour time.
    val fmt = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault())
    // Any formatting exception becomes null, which the row shows as a dash.
    return try { fmt.format(date) } catch (_: Exception) { null }
}
