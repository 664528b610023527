package com.lanlaren.metroapp

import android.content.Context
import android.widget.Toast
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.UUID
import kotlin.math.roundToLong

// ──────────────────────────────────────────────────────────────
//  Logic: saving card
// ──────────────────────────────────────────────────────────────

private fun parseRublesStringToKopecks(s: String?): Long {
    if (s.isNullOrBlank()) return 0L
    val normalized = s.replace("₽", "").replace("\\s+".toRegex(), "").replace(",", ".")
    // Strips "₽", whitespace and commas before parsing, so "1 234,50 ₽" becomes 123450 kopecks.
    // Rounding instead of truncating keeps 0.29 * 100 = 28.999… at 29. Null, blank or unparseable
    // input all return 0, so callers cannot tell "no value" from a zero balance.
    return try { (normalized.toDouble() * 100).roundToLong() } catch (e: Exception) { 0L }
}

private fun saveCardFromNfc(
    ctx: Context,
    info: NfcTagInfo,
    cardType: String,
    cardName: String,
    podorozhnik: Boolean?,
    onDone: () -> Unit,
    setSaving: (Boolean) -> Unit,
    clearUi: () -> Unit
) {
    // Every exit path below resets this to false: the missing-user return and both failure
    // listeners.
    setSaving(true)

    val user    = Firebase.auth.currentUser
    if (user == null) {
        Toast.makeText(ctx, "Требуется авторизация", Toast.LENGTH_LONG).show()
        setSaving(false); return
    }
    val uid     = user.uid
    val db      = Firebase.firestore
    // The document id prefers the tag UID, then the discovered number, then a random UUID.
    // Rescanning the same card overwrites its document, but a UUID-keyed card gets a new document
    // on every save.
    val docId   = info.uidHex.ifBlank { info.discoveredCardNumber ?: UUID.randomUUID().toString() }
    val balance = parseRublesStringToKopecks(info.plantain?.balanceRubles)
    val lastTravelCostKopecks = parseRublesStringToKopecks(info.plantain?.lastPaymentValueRubles)
    val lastPaymentDate = info.plantain?.lastPaymentDateStr
    val lastTravelDate = info.plantain?.lastDateStr
    val lastTravelCostRaw = info.plantain?.lastTravelCostRubles
    val monthlyStart = info.plantain?.monthlyStartDate
    val monthlyEnd = info.plantain?.monthlyEndDate

    // Ищем первый свободный orderIndex для новой карты
    db.collection("users").document(uid).collection("cards")
        .get()
        .addOnSuccessListener { snap ->
            val nextIndex = snap.documents.mapNotNull { it.getLong("orderIndex")?.toInt() }
                .toSet().let { used -> var i = 0; while (used.contains(i)) i++; i }
            // nextIndex is the lowest non-negative orderIndex not taken by an existing card. Used
            // {0, 1, 3} gives 2; no cards gives 0.
            val doc = hashMapOf(
                "name"                  to cardName,
                "fullNumber"            to (info.discoveredCardNumber ?: info.cardNumber26 ?: info.cardNumber19),
                "suffix"                to info.cardCheckDigit,
                "balanceKopecks"        to balance,
                "lastPaymentDate"       to lastPaymentDate,
                "lastPaymentKopecks"    to lastTravelCostKopecks,
                "type"                  to cardType,
                "onGroundCount"         to (info.plantain?.onGroundTravelCount ?: 0),
                "subwayCount"           to (info.plantain?.subwayTravelCount ?: 0),
                "lastTravelDate"        to lastTravelDate,
                "lastTravelCost"        to lastTravelCostRaw,
                "createdAt"             to FieldValue.serverTimestamp(),
                "isManual"              to false,
                "notificationsEnabled"  to false,
                "orderIndex"            to nextIndex
            )
            // Для проездных добавляем даты действия только если баланс и последний платёж = 0
            if (balance == 0L && lastTravelCostKopecks == 0L) {
                // Any parse failure also counts as zero here. An unreadable balance can therefore
                // still cause the monthly dates to be stored.
                doc["monthlyStartDate"] = monthlyStart
                doc["monthlyEndDate"]   = monthlyEnd
            }
            if (podorozhnik != null) doc["podorozhnik"] = podorozhnik

            // set() without merge replaces the whole document, including the orderIndex just
            // computed and createdAt.
            db.collection("users").document(uid).collection("cards").document(docId)
                .set(doc)
                .addOnSuccessListener {
                    // The background check runs only when the user left podorozhnik unset, and it
                    // is skipped when no card number was read.
                    if (podorozhnik == null) {
                        val num = info.discoveredCardNumber ?: info.cardNumber26 ?: info.cardNumber19
                        if (num != null) PodorozhnikSync.launchCheckAndStore(ctx, docId, num)
                    }
                    Toast.makeText(ctx, "Карта сохранена", Toast.LENGTH_SHORT).show()
                    clearUi(); NfcReaderWithKeys.clearState(); setSaving(false); onDone()
                }
                .addOnFailureListener {
                    Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                    setSaving(false)
                }
        }
        .addOnFailureListener {
            Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
            setSaving(false)
        }
}

// ──────────────────────────────────────────────────────────────
//  Manual save
// ──────────────────────────────────────────────────────────────

private fun saveCardManual(
    ctx: Context,
    number: String,
    cardType: String,
    cardName: String,
    podorozhnik: Boolean?,
    onDone: () -> Unit,
    setSaving: (Boolean) -> Unit,
    clearUi: () -> Unit
) {
    setSaving(true)

    val user   = Firebase.auth.currentUser
    if (user == null) {
        Toast.makeText(ctx, "Требуется авторизация", Toast.LENGTH_LONG).show()
        setSaving(false); return
    }
    val uid    = user.uid
    val db     = Firebase.firestore
    // This is null for a blank number.
    val last1  = number.takeIf { it.isNotBlank() }?.last()?.toString()

    db.collection("users").document(uid).collection("cards")
        .get()
        .addOnSuccessListener { snap ->
            val nextIndex = snap.documents.mapNotNull { it.getLong("orderIndex")?.toInt() }
                .toSet().let { used -> var i = 0; while (used.contains(i)) i++; i }
            val doc = hashMapOf(
                "name"                  to cardName,
                "fullNumber"            to number,
                "suffix"                to last1,
                "type"                  to cardType,
                "createdAt"             to FieldValue.serverTimestamp(),
                "isManual"              to true,
                "notificationsEnabled"  to false,
                "orderIndex"            to nextIndex
            )
            if (podorozhnik != null) doc["podorozhnik"] = podorozhnik

            // The raw number is the document id, so saving the same number again replaces the
            // earlier card.
            db.collection("users").document(uid).collection("cards").document(number)
                .set(doc)
                .addOnSuccessListener {
                    if (podorozhnik == null) PodorozhnikSync.launchCheckAndStore(ctx, number, number)
                    Toast.makeText(ctx, "Карта сохранена (только номер). Для показа полной информации отсканируйте карту NFC.", Toast.LENGTH_LONG).show()
                    clearUi(); NfcReaderWithKeys.clearState(); setSaving(false); onDone()
                }
                .addOnFailureListener {
                    Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                    setSaving(false)
                }
        }
        .addOnFailureListener {
            Toast.makeText(ctx, "Ошибка сохранения: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
            setSaving(false)
        }
}
